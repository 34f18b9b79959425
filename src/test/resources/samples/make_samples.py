#!/usr/bin/env python3
"""Makes the sample evidence in this folder: needs Debian's libopenjp2-tools (opj_compress),
imagemagick (convert) and tar. Run it from this folder: python3 make_samples.py"""
import os, struct, subprocess, tempfile

IMAGE_INFO = """<?xml version="1.0" encoding="UTF-8"?>
<ImageInfo><EventData><Speed>87</Speed><SpeedLimit>50</SpeedLimit></EventData>
<Aux><ViolatorMarker><Left>40</Left><Top>30</Top><Right>140</Right><Bottom>110</Bottom></ViolatorMarker>
<Anpr><Roi><Left>160</Left><Top>120</Top><Right>300</Right><Bottom>220</Bottom></Roi>
<Areas><Location><Left>180</Left><Top>150</Top><Right>260</Right><Bottom>180</Bottom></Location></Areas>
<NumberPlates><Plate><Location><Left>190</Left><Top>155</Top><Right>250</Right><Bottom>175</Bottom></Location>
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

def jp2(source, target, xmls):
    """Encodes losslessly with three resolutions and puts the xml boxes before the codestream."""
    subprocess.run(['opj_compress', '-i', source, '-o', target, '-n', '3'], check=True, capture_output=True)
    data = open(target, 'rb').read()
    pos = data.index(b'jp2c') - 4
    boxes = b''.join(struct.pack('>I', len(x) + 8) + b'xml ' + x.encode() for x in xmls)
    open(target, 'wb').write(data[:pos] + boxes + data[pos:])

with tempfile.TemporaryDirectory() as tmp:
    quadrants(os.path.join(tmp, 'rgb.ppm'), 320, 240)
    jp2(os.path.join(tmp, 'rgb.ppm'), 'evidence.jp2', [IMAGE_INFO, SYSTEM_INFO])
    grey12(os.path.join(tmp, 'grey.pgm'), 64, 48)
    jp2(os.path.join(tmp, 'grey.pgm'), 'grey12.jp2', [SYSTEM_INFO])
    os.makedirs(os.path.join(tmp, 'cge', 'video1'))
    for i in range(1, 4):
        subprocess.run(['/usr/bin/convert', '-size', '64x48', 'xc:rgb(%d,%d,0)' % (i * 60, 255 - i * 60),
                        os.path.join(tmp, 'cge', 'video1', 'frame_%02d.jpg' % i)], check=True)
    for name in ('evidence.jp2', 'grey12.jp2'):
        subprocess.run(['cp', name, os.path.join(tmp, 'cge')], check=True)
    subprocess.run(['tar', '--format=ustar', '-cf', os.path.abspath('evidence.cge'), '-C', os.path.join(tmp, 'cge'),
                    'evidence.jp2', 'grey12.jp2', 'video1'], check=True)
    open('notes.txt', 'w').write('Not evidence: a plain text file.\n')
