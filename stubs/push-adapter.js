// Stand-in for push delivery (FCM), which can't be reached from here: parse-server hands this
// adapter each notification; it logs the installation, its user and the text, and reports it sent.
class LoggingPushAdapter {
  getValidPushTypes() {
    return ['android', 'ios'];
  }

  async send(body, installations) {
    return installations.map((installation) => {
      console.log('PUSH ' + JSON.stringify({
        installation: installation.objectId,
        user: installation.userID,
        text: body.data && body.data.alert,
      }));
      return { device: { deviceType: installation.deviceType, deviceToken: installation.deviceToken }, transmitted: true };
    });
  }
}

module.exports = LoggingPushAdapter;
