// Stand-in push and mail adapters: no push service or mail server can be reached here. Each keeps
// what it was asked to send, in memory and as one JSON line per message in a log file that tests
// can read.
const fs = require('fs');

function keep(list, file, entry) {
    list.push(entry);
    fs.appendFileSync(file, JSON.stringify(entry) + '\n');
}

class PushAdapter {
    constructor(file) {
        this.file = file;
        this.sent = [];
    }

    getValidPushTypes() {
        return ['android'];
    }

    send(body, installations) {
        const at = new Date().toISOString();
        return Promise.resolve(installations.map(installation => {
            keep(this.sent, this.file, {
                at,
                installationId: installation.installationId,
                userID: installation.userID,
                deviceType: installation.deviceType,
                data: body.data,
            });
            return {
                transmitted: true,
                device: { deviceType: installation.deviceType, deviceToken: installation.deviceToken },
            };
        }));
    }
}

class MailAdapter {
    constructor(file) {
        this.file = file;
        this.sent = [];
    }

    sendMail(mail) {
        keep(this.sent, this.file, { at: new Date().toISOString(), to: mail.to, subject: mail.subject, text: mail.text });
        return Promise.resolve();
    }
}

module.exports = { PushAdapter, MailAdapter };
