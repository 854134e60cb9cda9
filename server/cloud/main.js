// Cloud functions that the app calls.

// AdminMainActivity and MainActivity: stores the push token on this device's installation.
Parse.Cloud.define('setDeviceToken', async (request) => {
  const { installationId, deviceToken } = request.params;
  const installation = await new Parse.Query(Parse.Installation).get(installationId, { useMasterKey: true });
  installation.set('deviceToken', deviceToken);
  await installation.save(null, { useMasterKey: true });
  return true;
});

// Configurations.sendPushNotification: one push to every installation of the given user.
Parse.Cloud.define('sendPush', async (request) => {
  const { userId, message } = request.params;
  const where = new Parse.Query(Parse.Installation).equalTo('userID', userId);
  await Parse.Push.send({ where, data: { alert: message } }, { useMasterKey: true });
  return true;
});
