// Cloud code.

// Sends the text in "data" as a push to the installations of the user whose objectId is "someKey".
Parse.Cloud.define('pushAndroid', async request => {
    const query = new Parse.Query(Parse.Installation);
    query.equalTo('userID', request.params.someKey);
    await Parse.Push.send({ where: query, data: { alert: request.params.data } }, { useMasterKey: true });
    return 'sent';
});

// Parse Server only pushes to installations that have a device token. With no push service
// reachable the app never gets one, so each installation gets a placeholder of its own.
Parse.Cloud.beforeSave(Parse.Installation, request => {
    if (!request.object.get('deviceToken')) {
        request.object.set('deviceToken', 'stand-in-' + request.object.get('installationId'));
    }
});

// A user cannot save another user's row, so the server marks the reported user (the feeds leave
// out reported users) when ReportAdOrUserActivity saves a report.
Parse.Cloud.afterSave('Reports', async request => {
    const reported = request.object.get('reportedUser');
    if (!request.original && reported) {
        reported.set('isReported', true);
        await reported.save(null, { useMasterKey: true });
    }
});
