// Local Parse Server for the app and its tests: PostgreSQL with PostGIS, cloud code in main.js,
// LiveQuery for the chat classes, stand-in push and mail adapters, and the read-only data the
// app expects (seed.js). Started by start.sh; settings come from the environment it sets.
const path = require('path');
const http = require('http');
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const { PushAdapter, MailAdapter } = require('./stand-in-adapters');
const seed = require('./seed');

const stateDir = process.env.PARSE_STATE_DIR || '/var/lib/dating-parse-server';
const serverURL = 'http://127.0.0.1:1337/parse';

async function main() {
    // The files adapter writes under ./files of the working directory; keep that next to the
    // database (outside any work tree) so the seeded images stay reachable from every checkout.
    process.chdir(stateDir);
    const server = new ParseServer({
        databaseURI: process.env.DATABASE_URI || 'postgres://dating:dating@127.0.0.1:5432/dating',
        appId: 'datingAppId',
        clientKey: 'datingClientKey',
        masterKey: 'datingMasterKey',
        serverURL,
        publicServerURL: serverURL,
        appName: 'Dating',
        cloud: path.join(__dirname, 'main.js'),
        filesAdapter: new FSFilesAdapter(),
        enforcePrivateUsers: false,
        allowClientClassCreation: true,
        allowCustomObjectId: true,
        verifyUserEmails: false,
        liveQuery: { classNames: ['Inbox', 'Chats'] },
        push: { adapter: new PushAdapter(path.join(stateDir, 'pushes.log')) },
        emailAdapter: new MailAdapter(path.join(stateDir, 'mails.log')),
    });
    await server.start();

    let ready = false;
    const app = express();
    // Health reports ready only once the seed data is in place.
    app.use('/parse/health', (req, res, next) => ready ? next() : res.status(503).json({ status: 'seeding' }));
    app.use('/parse', server.app);
    const httpServer = http.createServer(app);
    await new Promise(resolve => httpServer.listen(1337, '127.0.0.1', resolve));
    await ParseServer.createLiveQueryServer(httpServer);
    await seed(global.Parse);
    ready = true;
    console.log('Parse Server ready at ' + serverURL);
}

main().catch(err => {
    console.error(err);
    process.exit(1);
});
