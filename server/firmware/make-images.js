// Makes the seed's firmware images for the stand-in lights (not a real light's build: a test
// pattern with the headers the app and the light check). node make-images.js writes them here.
//   velnovex-21-0151.bin   model 0x21 (FTOA): 20-byte image header, then the body; 1024 bytes.
//     Header LE: crc (CRC-16/XMODEM over bytes 4..end), crc_shadow 0xFFFF, image_byte_size,
//     ver, model_num, uid "VNVX", res 0.
//   velnovex-41-app-0151.bin / .dat   model 0x41 (Nordic DFU, application): the image and its
//     legacy init packet: device type, revision (0xFFFF = any), the new app version, 1 SoftDevice
//     0xFFFE (any), CRC-16/CCITT-FALSE of the image.
const fs = require('fs');
const path = require('path');

function crc16(data, init) {
  let crc = init;
  for (const b of data) {
    crc ^= b << 8;
    for (let i = 0; i < 8; i++) crc = crc & 0x8000 ? ((crc << 1) ^ 0x1021) & 0xffff : (crc << 1) & 0xffff;
  }
  return crc;
}

function body(size, seed) {
  const b = Buffer.alloc(size);
  for (let i = 0; i < size; i++) b[i] = (i * 7 + seed + (i >> 8)) & 0xff;
  return b;
}

function oadImage(model, version, size) {
  const img = body(size, model);
  img.writeUInt16LE(0xffff, 2);
  img.writeUInt32LE(size, 4);
  img.writeUInt16LE(version, 8);
  img.writeUInt16LE(model, 10);
  img.write('VNVX', 12, 'ascii');
  img.fill(0, 16, 20);
  img.writeUInt16LE(crc16(img.subarray(4), 0), 0);
  return img;
}

function nordicInit(image, version) {
  const dat = Buffer.alloc(14);
  dat.writeUInt16LE(0xffff, 0);
  dat.writeUInt16LE(0xffff, 2);
  dat.writeUInt32LE(version, 4);
  dat.writeUInt16LE(1, 8);
  dat.writeUInt16LE(0xfffe, 10);
  dat.writeUInt16LE(crc16(image, 0xffff), 12);
  return dat;
}

const here = __dirname;
fs.writeFileSync(path.join(here, 'velnovex-21-0151.bin'), oadImage(0x21, 0x0151, 1024));
const app = body(1000, 0x41);
fs.writeFileSync(path.join(here, 'velnovex-41-app-0151.bin'), app);
fs.writeFileSync(path.join(here, 'velnovex-41-app-0151.dat'), nordicInit(app, 0x0151));
