#!/usr/bin/env python3
"""Makes the sample evidence in this folder: needs Debian's libopenjp2-tools (opj_compress),
ffmpeg, imagemagick (convert), openssl and tar. Run it from this folder: python3 make_samples.py
The signed and encrypted samples use a test certificate made here (CN "Sample camera"); the
key in keys/ is protected by the passphrase "secret"."""
import os, struct, subprocess, tempfile

IMAGE_INFO = """<?xml version="1.0" encoding="UTF-8"?>
<ImageInfo><EventData><Speed>87</Speed><SpeedLimit>50</SpeedLimit></EventData>
<Aux><ViolatorMarker><Left>320</Left><Top>240</Top><Right>1120</Right><Bottom>880</Bottom></ViolatorMarker>
<Anpr><Roi><Left>1280</Left><Top>960</Top><Right>2400</Right><Bottom>1760</Bottom></Roi>
<Areas><Location><Left>1440</Left><Top>1200</Top><Right>2080</Right><Bottom>1440</Bottom></Location></Areas>
<NumberPlates><Plate><Location><Left>1520</Left><Top>1240</Top><Right>2000</Right><Bottom>1400</Bottom></Location>
<Confidence>93</Confidence></Plate></NumberPlates></Anpr></Aux></ImageInfo>"""
SYSTEM_INFO = """<?xml version="1.0" encoding="UTF-8"?>
<SystemInfo><SystemSummary><SerialNumber>SAMPLE-0001</SerialNumber><Location>Sample Street</Location></SystemSummary>
<EnforcementConfiguration><Camera><Combine><EventVideo><Length><BeforeTrigger>1000</BeforeTrigger>
<AfterTrigger>2000</AfterTrigger></Length></EventVideo></Combine></Camera></EnforcementConfiguration></SystemInfo>"""

def quadrants(path, w, h):
    """An RGB image: red, green, blue and white quadrants."""
    colours = [(255, 0, 0), (0, 255, 0), (0, 0, 255), (255, 255, 255)]
    rows = bytearray()
    for y in range(h):
        for x in range(w):
            rows += bytes(colours[(y >= h // 2) * 2 + (x >= w // 2)])
    with open(path, 'wb') as f:
        f.write(b'P6\n%d %d\n255\n' % (w, h) + rows)

def grey12(path, w, h):
    """A 12-bit grey ramp from left (0) to right (4095)."""
    rows = b''.join(struct.pack('>H', x * 4095 // (w - 1)) for y in range(h) for x in range(w))
    with open(path, 'wb') as f:
        f.write(b'P5\n%d %d\n4095\n' % (w, h) + rows)

def jp2(source, target, xmls, resolutions):
    """Encodes losslessly with the resolutions given and puts the xml boxes before the codestream."""
    subprocess.run(['opj_compress', '-i', source, '-o', target, '-n', str(resolutions)], check=True, capture_output=True)
    data = open(target, 'rb').read()
    pos = data.index(b'jp2c') - 4
    open(target, 'wb').write(data[:pos] + xml_boxes(xmls) + data[pos:])

def xml_boxes(xmls):
    return b''.join(struct.pack('>I', len(x) + 8) + b'xml ' + x.encode() for x in xmls)

def mj2(target, xmls):
    """Four 160x120 frames at 5 per second; the xml boxes go after the movie, so no offset moves."""
    subprocess.run(['ffmpeg', '-y', '-loglevel', 'error', '-f', 'lavfi', '-i', 'testsrc=size=160x120:rate=5', '-frames:v', '4',
                    '-c:v', 'libopenjpeg', '-f', 'mp4', '-brand', 'mjp2', target], check=True)
    with open(target, 'ab') as f:
        f.write(xml_boxes(xmls))

with tempfile.TemporaryDirectory() as tmp:
    # wider than 2500 pixels: the viewer paints overlays on high-resolution images only
    quadrants(os.path.join(tmp, 'rgb.ppm'), 2560, 1920)
    jp2(os.path.join(tmp, 'rgb.ppm'), 'evidence.jp2', [IMAGE_INFO, SYSTEM_INFO], 6)
    grey12(os.path.join(tmp, 'grey.pgm'), 64, 48)
    jp2(os.path.join(tmp, 'grey.pgm'), 'grey12.jp2', [SYSTEM_INFO], 3)
    # the speed and the trigger times give -vzz its frames
    mj2('video.mj2', [IMAGE_INFO, SYSTEM_INFO])
    os.makedirs(os.path.join(tmp, 'cge', 'video1'))
    for i in range(1, 4):
        subprocess.run(['/usr/bin/convert', '-size', '64x48', 'xc:rgb(%d,%d,0)' % (i * 60, 255 - i * 60),
                        os.path.join(tmp, 'cge', 'video1', 'frame_%02d.jpg' % i)], check=True)
    for name in ('evidence.jp2', 'grey12.jp2', 'video.mj2'):
        subprocess.run(['cp', name, os.path.join(tmp, 'cge')], check=True)
    subprocess.run(['tar', '--format=ustar', '-cf', os.path.abspath('evidence.cge'), '-C', os.path.join(tmp, 'cge'),
                    'evidence.jp2', 'grey12.jp2', 'video.mj2', 'video1'], check=True)
    open('notes.txt', 'w').write('Not evidence: a plain text file.\n')
    # a catch-cam tar of three JPEGs inside a container
    os.makedirs(os.path.join(tmp, 'catchcam'))
    for i in range(1, 4):
        subprocess.run(['/usr/bin/convert', '-size', '64x48', 'xc:rgb(0,%d,%d)' % (i * 60, 255 - i * 60),
                        os.path.join(tmp, 'catchcam', 'cc_%02d.jpg' % i)], check=True)
    subprocess.run(['tar', '--format=ustar', '-cf', os.path.join(tmp, 'catchcam.tar'), '-C', os.path.join(tmp, 'catchcam'),
                    'cc_01.jpg', 'cc_02.jpg', 'cc_03.jpg'], check=True)
    subprocess.run(['tar', '--format=ustar', '-cf', os.path.abspath('catchcam.cge'), '-C', tmp, 'catchcam.tar'], check=True)

    # signed and encrypted evidence (CMS): a self-made test certificate, its key for the key folder
    run = lambda *args: subprocess.run(list(args), check=True, capture_output=True)
    key, cert = os.path.join(tmp, 'camera.pem'), os.path.join(tmp, 'camera.crt')
    run('openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-keyout', key, '-out', cert,
        '-subj', '/CN=Sample camera', '-days', '36500')
    os.makedirs('keys', exist_ok=True)
    run('openssl', 'pkey', '-in', key, '-aes256', '-passout', 'pass:secret', '-out', 'keys/camera.key')
    run('openssl', 'cms', '-sign', '-binary', '-nodetach', '-in', 'video.mj2', '-signer', cert, '-inkey', key,
        '-outform', 'DER', '-out', 'signed.mj2.p7s')
    # the container is signed, then encrypted for the same certificate
    sealed = os.path.join(tmp, 'sealed.tar')
    subprocess.run(['tar', '--format=ustar', '-cf', sealed, 'evidence.jp2'], check=True)
    run('openssl', 'cms', '-sign', '-binary', '-nodetach', '-in', sealed, '-signer', cert, '-inkey', key,
        '-outform', 'DER', '-out', sealed + '.p7s')
    run('openssl', 'cms', '-encrypt', '-binary', '-aes256', '-in', sealed + '.p7s', '-inform', 'DER', '-outform', 'DER',
        '-out', 'encrypted.cge', cert)
    fingerprint = run('openssl', 'x509', '-in', cert, '-noout', '-fingerprint', '-sha1').stdout.decode()
    open('fingerprints.txt', 'w').write(fingerprint.split('=', 1)[1])
