// Schema defaults and the data the app reads but never writes: the home grid's categories, the
// countries CitiesClass names by objectId with their cities, and the chat smileys. Rows are added
// only where missing, so running this again changes nothing.
const crypto = require('crypto');
const fs = require('fs');
const path = require('path');
const zlib = require('zlib');

const opts = { useMasterKey: true };

// Category values as the app's labels spell them (Dating's grid offers these six). Each one's tile,
// art/<category>.png, is a placeholder: its colour with its word, about twice as wide as high.
const CATEGORIES = ['Entrenar', 'Noviar', 'Sexo', 'Pasear', 'Salir', 'Lo que sea'];

const SMILEY_COLORS = [0xfdd835, 0xff7043, 0x66bb6a, 0x42a5f5, 0xab47bc, 0xec407a];

// objectId -> [country name, [city, latitude, longitude]...]
const COUNTRIES = {
    emj7gm2L4O: ['Argentina', [['Buenos Aires', -34.6037, -58.3816], ['Córdoba', -31.4201, -64.1888], ['Mendoza', -32.8895, -68.8458], ['Rosario', -32.9442, -60.6505]]],
    PdgGA5Y5Tt: ['Bolivia', [['La Paz', -16.4897, -68.1193], ['Cochabamba', -17.4139, -66.1653], ['Sucre', -19.0196, -65.2619], ['Tarija', -21.5355, -64.7296]]],
    qq2ryXaIYG: ['Brasil', [['Brasília', -15.7939, -47.8828], ['Belo Horizonte', -19.9167, -43.9345], ['São Paulo', -23.5505, -46.6333], ['Rio de Janeiro', -22.9068, -43.1729]]],
    dnDRHIFqGe: ['Chile', [['Santiago', -33.4489, -70.6693], ['Valparaíso', -33.0472, -71.6127], ['Concepción', -36.8201, -73.0444], ['Temuco', -38.7359, -72.5904]]],
    R3I0XpBMHj: ['Colombia', [['Bogotá', 4.7110, -74.0721], ['Cali', 3.4516, -76.5320], ['Cartagena', 10.3910, -75.4794], ['Medellín', 6.2442, -75.5812]]],
    CcOW7twmeX: ['Costa Rica', [['San José', 9.9281, -84.0907], ['Limón', 9.9907, -83.0360], ['Paraíso', 9.8383, -83.8656], ['Liberia', 10.6350, -85.4377]]],
    BkDVxFnLbN: ['República Dominicana', [['Punta Cana', 18.5601, -68.3725], ['Puerto Plata', 19.7934, -70.6884], ['Santo Domingo', 18.4861, -69.9312], ['Santiago de los Caballeros', 19.4792, -70.6931]]],
    w42L24Frj9: ['Ecuador', [['Quito', -0.1807, -78.4678], ['Guayaquil', -2.1710, -79.9224], ['Manta', -0.9677, -80.7089], ['Portoviejo', -1.0546, -80.4545]]],
    '5Vs8zprtNC': ['España', [['Barcelona', 41.3874, 2.1686], ['Madrid', 40.4168, -3.7038], ['Sevilla', 37.3891, -5.9845], ['Valencia', 39.4699, -0.3763]]],
    Rkb0Ji6GtG: ['Guatemala', [['Guatemala City', 14.6349, -90.5069], ['Mixco', 14.6333, -90.6064], ['Petapa', 14.5028, -90.5517], ['Quetzaltenango', 14.8347, -91.5180]]],
    pM1H87l6Bm: ['Honduras', [['San Pedro Sula', 15.5042, -88.0250], ['Tegucigalpa', 14.0723, -87.1921], ['La Ceiba', 15.7597, -86.7822], ['Siguatepeque', 14.5983, -87.8336]]],
    jbrIeE76hr: ['México', [['Mexico City', 19.4326, -99.1332], ['Tijuana', 32.5149, -117.0382], ['Juárez', 31.6904, -106.4245], ['Guadalajara', 20.6597, -103.3496]]],
    sCGe1vsv7x: ['Nicaragua', [['Managua', 12.1140, -86.2362], ['León', 12.4379, -86.8780], ['Tipitapa', 12.1967, -86.0970], ['Chinandega', 12.6294, -87.1311]]],
    fjNf3u1Mx1: ['Panamá', [['Panamá', 8.9824, -79.5199], ['San Miguelito', 9.0333, -79.5000], ['Juan Díaz', 9.0500, -79.4500], ['Colón', 9.3547, -79.9001]]],
    '4GJnHdhGyv': ['Paraguay', [['Asunción', -25.2637, -57.5759], ['San Lorenzo', -25.3397, -57.5088], ['Ciudad del Este', -25.5097, -54.6111], ['Capiatá', -25.3552, -57.4454]]],
    '8IhgzPlSIn': ['Perú', [['Lima', -12.0464, -77.0428], ['Arequipa', -16.4090, -71.5375], ['Trujillo', -8.1091, -79.0215], ['Callao', -12.0566, -77.1181]]],
    neXLLQcOcE: ['El Salvador', [['San Salvador', 13.6929, -89.2182], ['Soyapango', 13.7100, -89.1400], ['San Miguel', 13.4833, -88.1833], ['Santa Ana', 13.9942, -89.5597]]],
    R0GyWd9YXw: ['Uruguay', [['Montevideo', -34.9011, -56.1645], ['Colonia del Sacramento', -34.4626, -57.8400], ['Punta del Este', -34.9667, -54.9500], ['Paysandú', -32.3214, -58.0756]]],
    RJHFlkiRRU: ['Venezuela', [['Caracas', 10.4806, -66.9036], ['Maracaibo', 10.6427, -71.6125], ['Valencia', 10.1620, -68.0077], ['Barquisimeto', 10.0678, -69.3467]]],
};

const ADMIN_ID = 'H2dA0nWoao';

// _User columns the app filters on but does not always write.
const USER_DEFAULTS = [
    ['profileDeleted', 'Boolean', false], ['isReported', 'Boolean', false], ['isNotShow', 'Boolean', false],
    ['userSystem', 'Boolean', false], ['dislikedBy', 'Array', []], ['hasBlocked', 'Array', []],
    // Dating sends the welcome push once while this is true, then clears it.
    ['welcomePending', 'Boolean', true],
];

// A 16x16 PNG of one colour.
function solidPng(rgb) {
    const size = 16;
    const row = Buffer.alloc(1 + size * 3);
    for (let x = 0; x < size; x++) {
        row.writeUIntBE(rgb, 1 + x * 3, 3);
    }
    const chunk = (type, data) => {
        const head = Buffer.concat([Buffer.from(type), data]);
        const out = Buffer.alloc(8 + data.length + 4);
        out.writeUInt32BE(data.length, 0);
        head.copy(out, 4);
        out.writeUInt32BE(zlib.crc32(head), 8 + data.length);
        return out;
    };
    const ihdr = Buffer.alloc(13);
    ihdr.writeUInt32BE(size, 0);
    ihdr.writeUInt32BE(size, 4);
    ihdr.writeUInt8(8, 8);
    ihdr.writeUInt8(2, 9);
    return Buffer.concat([
        Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]),
        chunk('IHDR', ihdr),
        chunk('IDAT', zlib.deflateSync(Buffer.concat(Array(size).fill(row)))),
        chunk('IEND', Buffer.alloc(0)),
    ]);
}

async function image(Parse, name, rgb) {
    return new Parse.File(name + '.png', { base64: solidPng(rgb).toString('base64') }, 'image/png').save(opts);
}

async function ensureFields(Parse, className, fields) {
    const schema = new Parse.Schema(className);
    let existing = {};
    try {
        existing = (await schema.get(opts)).fields;
    } catch (e) {
        // The class does not exist yet.
    }
    const missing = fields.filter(([name]) => !existing[name]);
    if (missing.length === 0) {
        return;
    }
    missing.forEach(([name, type, defaultValue]) =>
        schema.addField(name, type, defaultValue === undefined ? {} : { defaultValue }));
    await (Object.keys(existing).length ? schema.update(opts) : schema.save(opts));
}

module.exports = async function seed(Parse) {
    await ensureFields(Parse, '_User', USER_DEFAULTS);
    await ensureFields(Parse, '_Installation', [['userID', 'String']]);

    for (const value of CATEGORIES) {
        const found = await new Parse.Query('Categories').equalTo('category', value).first(opts);
        // The file is named after its content, so a row seeded with other art gets this tile too.
        const art = fs.readFileSync(path.join(__dirname, 'art', value + '.png'));
        const name = 'tile-' + crypto.createHash('md5').update(art).digest('hex') + '.png';
        if (!found || !found.get('image').name().endsWith(name)) {
            const tile = await new Parse.File(name, { base64: art.toString('base64') }, 'image/png').save(opts);
            await (found || new Parse.Object('Categories', { category: value, active: true })).save({ image: tile }, opts);
        }
    }

    for (const [id, [name, cities]] of Object.entries(COUNTRIES)) {
        let country = await new Parse.Query('ContinentsCountries').equalTo('objectId', id).first(opts);
        if (!country) {
            // Created with the objectId the app names; the SDK sends it only with this switch on.
            country = new Parse.Object('ContinentsCountries', { name });
            country.id = id;
            Parse.allowCustomObjectId = true;
            try {
                await country.save(null, opts);
            } finally {
                Parse.allowCustomObjectId = false;
            }
        }
        for (const [city, latitude, longitude] of cities) {
            const found = await new Parse.Query('ContinentsCities').equalTo('country', country).equalTo('name', city).first(opts);
            if (!found) {
                const location = new Parse.GeoPoint(latitude, longitude);
                await new Parse.Object('ContinentsCities', { name: city, country, location }).save(null, opts);
            }
        }
    }

    // The account RegalsUso sends each new user's welcome chat from; the app names it by objectId.
    if (!await new Parse.Query(Parse.User).equalTo('objectId', ADMIN_ID).first(opts)) {
        const admin = new Parse.User({ username: 'admin', password: crypto.randomBytes(24).toString('hex'), fullName: 'Admin', userSystem: true });
        admin.id = ADMIN_ID;
        Parse.allowCustomObjectId = true;
        try {
            await admin.save(null, opts);
        } finally {
            Parse.allowCustomObjectId = false;
        }
    }

    if (!await new Parse.Query('Smileys').first(opts)) {
        for (const rgb of SMILEY_COLORS) {
            await new Parse.Object('Smileys', { active: true, image: await image(Parse, 'smiley', rgb) }).save(null, opts);
        }
    }
};
