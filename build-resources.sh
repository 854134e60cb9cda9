#!/bin/sh
# Maven puts no AAR on a class path: unpack each AAR that copy-dependencies put in target/aars,
# put its classes into target/classes, and compile the app's resources with theirs through aapt.
set -e
target=$1; framework=$2
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/aapt"
res=""; packages=""
for aar in "$target"/aars/*.aar; do
  dir="${aar%.aar}"
  mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$j" ] && (cd "$target/classes" && jar xf "$j")
  done
  rm -rf "$target/classes/META-INF"
  case "$(basename "$aar")" in
    com.android.support.*) continue ;;  # the old support library's res clash with androidx core's
  esac
  if [ -d "$dir/res" ] && [ -n "$(ls "$dir/res")" ]; then
    res="$res -S $dir/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  fi
done
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I "$framework" -J "$target/generated-sources/r" --extra-packages "${packages#:}" -F "$target/aapt/resources.ap_"
