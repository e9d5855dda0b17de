#!/usr/bin/env python3
"""Writes placeholder assets to src/main/assets: image containers (*.dat), sounds, defaultRecord.dat.
Needs ImageMagick `convert`, `sox` and the DejaVu fonts. Run from anywhere: python3 tools/make_assets.py
Container entry: int LE name length, UTF-8 name, int LE PNG size, PNG, then big-endian floats
x, y, w, h, xScale, yScale (w, h = one cell; xScale = 1/cols, yScale = 1/rows)."""
import colorsys, os, struct, subprocess, tempfile

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'assets')
FONT = '/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf'
# name containers x y w h cols rows label ('-' = none). Containers: B boot, M main, G game1,
# S game2, H howto1, T howto2. x, y only matter for images drawn at their own place (draw/drawFrame).
SPEC = """
d3plogo B 120 400 300 160 1 1 LOGO
catch1-1 B 0 0 540 960 1 1 -
catch2-1 B 0 0 540 960 1 1 -
on B 466 10 64 64 1 1 ON
off B 466 10 64 64 1 1 OFF
stop B 10 10 64 64 1 1 STOP
run B 0 0 48 48 1 1 RUN
return B 0 0 46 46 2 1 RET
return2 B 0 0 48 48 1 1 RET
start-1 B 172 824 192 56 1 1 START
start-2 B 172 824 192 56 1 1 START
title1 B 0 0 64 64 1 1 -
title2 B 0 0 64 64 1 1 -
b8 B 0 0 48 48 3 1 -
a4 B 0 0 64 64 1 1 -
a37 B 0 0 64 64 1 1 -
a38 B 0 0 32 32 3 1 -
a39 B 0 0 64 64 4 1 -
a39-2 B 0 0 64 64 4 1 -
a64 B 0 0 48 48 4 1 -
a65 B 0 0 48 48 3 1 -
a66 B 0 0 48 48 5 1 -
a67 B 0 0 48 48 5 1 -
a75 B 0 40 540 24 1 1 -
a76 B 0 0 48 48 8 2 -
a77 B 0 0 40 36 1 1 -
a78-1 B 0 0 464 20 1 1 -
a78-2 B 30 4 480 26 1 1 -
h1 B 0 0 512 512 1 1 -
h2 B 0 660 540 300 1 1 -
h3 B 0 706 240 200 1 1 -
h3-2 B 0 706 240 200 1 1 -
h3-3 B 0 706 240 200 1 1 -
h4 B 0 0 96 96 2 1 -
h5 B 276 706 264 200 1 1 -
h6 B 0 0 444 560 1 1 -
h6-2 B 0 0 326 60 1 1 -
h7 B 0 0 64 64 2 1 -
t1-2 M 0 0 540 960 1 1 -
t1-1 M 0 0 540 64 1 1 -
t8-1 M 0 64 540 40 1 1 -
t2 M 0 0 240 420 1 1 -
t3 M 0 0 240 420 1 1 -
t4 M 0 0 400 240 1 1 -
t5-1 M 0 642 320 200 1 2 MODE1
t5-2 M 220 642 320 200 1 2 MODE2
t6 M 20 880 182 50 1 2 HOWTO
t7 M 210 880 182 50 1 2 RECORD
t9 M 120 580 300 40 1 1 -
t12 M 0 0 140 140 1 1 -
t13 M 0 0 140 140 1 1 -
cp M 0 936 540 24 1 1 -
m4 M 0 0 200 200 1 1 -
m5 M 0 0 200 200 1 1 -
h5-3 M 0 0 300 200 1 1 -
h5-2 M 0 0 300 200 1 1 -
s3 M 420 120 100 100 2 1 -
s5 M 402 608 132 100 1 1 -
s6 M 6 608 132 100 1 1 -
s7 M 0 0 152 40 1 1 -
s8 M 0 0 32 40 1 1 -
s9-1 M 0 0 120 160 1 1 -
s9-2 M 0 0 120 160 1 1 -
b8-2 M 0 0 38 38 2 1 -
a76-2 M 0 0 28 40 8 2 -
a1-5 GH 0 0 540 960 1 1 -
a1-7 GH 0 120 540 100 1 1 -
a1-1 GH 0 880 540 80 1 1 -
a1-3 G 0 0 540 36 1 1 -
a1-4 G 310 250 230 320 1 1 -
a1-6 G 0 820 540 60 1 1 -
a1-8 G 0 0 220 100 1 1 -
a37-2 G 0 180 540 20 1 1 -
a10 G 10 60 150 100 1 1 -
a11 G 0 0 48 48 1 1 -
a12 G 0 0 56 80 8 2 -
a9 G 0 0 30 40 8 2 -
a13 GH 0 0 46 128 1 1 -
a14 GH 0 0 46 128 1 1 -
a15 G 0 0 40 40 3 1 -
a36 G 0 0 64 64 1 1 -
a36-2 GH 0 0 142 96 1 1 -
a68 GH 0 0 300 120 1 4 -
a69 GH 0 0 240 120 1 4 -
a70 G 0 0 80 40 1 1 -
a71 G 0 0 52 64 8 2 -
a72 GH 0 0 48 48 7 1 -
a73-1 GH 0 0 270 960 1 1 -
a73-2 GH 0 0 270 960 1 1 -
a74 GH 0 0 540 160 1 4 -
a6 GH 0 0 560 200 1 4 -
h22 H 20 890 200 50 1 1 -
h23 H 300 890 200 50 1 1 -
h24 HT 0 690 540 140 1 1 -
h0 HT 0 0 64 64 3 1 -
h10 HT 20 770 92 42 1 1 <
h11 HT 20 770 92 42 1 1 <
h8 HT 428 770 92 42 1 1 >
h9 HT 428 770 92 42 1 1 >
h12 HT 428 770 92 42 1 1 >
h13 HT 428 770 92 42 1 1 >
h0-2 T 0 0 64 64 1 1 -
h20 T 0 40 540 100 1 1 -
b1-1 ST 0 880 540 80 1 1 -
b1-3 S 0 0 540 40 1 1 -
b1-4 S 300 150 240 210 1 1 -
b1-5 ST 0 0 540 960 1 1 -
b1-6 ST 0 560 540 30 1 1 -
b1-7 ST 0 720 540 30 1 1 -
b1-8 ST 0 860 540 20 1 1 -
b4 S 0 0 460 200 1 4 -
b6 ST 0 0 500 200 1 4 -
b9 S 0 0 24 32 4 3 -
b10 S 0 0 100 48 1 1 -
b10-2 S 0 0 120 48 1 1 -
b11 S 0 0 32 48 8 2 -
b11-2 S 0 0 40 56 8 2 -
b12 S 0 0 100 48 1 1 -
b13 S 0 0 100 48 1 1 -
b14 S 0 0 24 32 8 2 -
b15 ST 0 0 112 56 2 1 -
b16 ST 0 0 112 56 2 1 -
b75 S 0 0 200 100 1 1 -
b80 ST 0 0 230 120 1 4 -
b81 S 0 0 200 80 2 1 -
b82 S 0 240 540 120 1 4 -
b83 ST 0 0 432 120 1 4 -
b84 S 0 40 540 200 1 1 -
b85 S 0 0 120 60 3 1 -
b86 S 0 0 80 80 1 1 -
b88 S 0 0 48 64 8 2 -
b90 ST 0 0 270 960 1 1 -
b90-3 ST 0 0 540 200 1 1 -
b95 ST 0 0 64 64 1 1 -
b95-2 S 0 0 64 64 1 1 -
b96 ST 0 0 40 40 2 1 -
"""
# tiles a16-a23, a25 (4 anim frames); order panel a26-a33; faces a40-a59 (a50-a54 also in howto1)
SPEC += ''.join('a%d GH 0 0 256 256 4 1 -\n' % n for n in list(range(16, 24)) + [25])
SPEC += ''.join('a%d G 0 0 180 76 1 1 -\n' % n for n in range(26, 34))
SPEC += ''.join('a%d %s 330 40 200 200 1 1 -\n' % (n, 'GH' if 50 <= n <= 54 else 'G') for n in range(40, 60))
# stack icons b17-b28, pieces b29-b40 (4 frames), faces b47-b66 (b57-b61 drawn in howto2), b71-b74
SPEC += ''.join('b%d S 0 0 96 64 1 1 -\n' % n for n in range(17, 29))
SPEC += ''.join('b%d %s 0 0 256 256 4 1 -\n' % (n, 'ST' if n in (29, 30, 31, 32, 33, 35, 36, 38, 39) else 'S')
                for n in range(29, 41))
SPEC += ''.join('b%d %s 316 162 200 200 1 1 -\n' % (n, 'ST' if 57 <= n <= 61 else 'S') for n in range(47, 67))
SPEC += ''.join('b%d S 0 0 200 100 1 1 -\n' % n for n in range(71, 75))

FILES = {'B': 'boot.dat', 'M': 'main.dat', 'G': 'game1.dat', 'S': 'game2.dat', 'H': 'howto1.dat', 'T': 'howto2.dat'}


def rgb(h, s=0.7, v=0.9):
    return tuple(int(c * 255) for c in colorsys.hsv_to_rgb(h % 1.0, s, v))


def png(tmp, i, w, h, cols, rows, label):
    """One solid rectangle per cell, each cell its own colour; label centred in every cell."""
    out = os.path.join(tmp, '%d.png' % i)
    args = ['convert', '-size', '%dx%d' % (w * cols, h * rows), 'xc:black']
    base = i * 0.618034
    for j in range(rows):
        for k in range(cols):
            c = rgb(base + (j * cols + k) / float(cols * rows), 0.65 + 0.3 * ((j * cols + k) % 2), 0.9)
            args += ['-fill', 'rgb(%d,%d,%d)' % c, '-draw', 'rectangle %d,%d %d,%d' % (k * w, j * h, k * w + w - 1, j * h + h - 1)]
            if label != '-':
                lum = 0.3 * c[0] + 0.59 * c[1] + 0.11 * c[2]
                pt = max(8, int(min(h * 0.55, w * 1.4 / (len(label) + 0.5))))
                args += ['-fill', 'black' if lum > 140 else 'white', '-font', FONT, '-pointsize', str(pt),
                         '-gravity', 'center', '-annotate', '%+d%+d' % (k * w + w // 2 - w * cols // 2, j * h + h // 2 - h * rows // 2), label]
    subprocess.check_call(args + ['-depth', '8', '-strip', '-define', 'png:exclude-chunks=date,time', out])
    with open(out, 'rb') as f:
        return f.read()


def images():
    conts = {c: [] for c in FILES}
    with tempfile.TemporaryDirectory() as tmp:
        for i, line in enumerate(l for l in SPEC.strip().splitlines() if l):
            name, where, x, y, w, h, cols, rows, label = line.split()
            x, y, w, h, cols, rows = map(int, (x, y, w, h, cols, rows))
            data, nb = png(tmp, i, w, h, cols, rows, label), name.encode('utf-8')
            entry = (struct.pack('<i', len(nb)) + nb + struct.pack('<i', len(data)) + data
                     + struct.pack('>6f', x, y, w, h, 1.0 / cols, 1.0 / rows))
            for c in where:
                conts[c].append(entry)
    for c, entries in conts.items():
        with open(os.path.join(ROOT, FILES[c]), 'wb') as f:
            f.write(struct.pack('<i', len(entries)) + b''.join(entries))


def sounds():
    d = os.path.join(ROOT, 'sound')
    os.makedirs(d, exist_ok=True)
    bgm = {'bgm0': 262, 'bgm1': 330, 'bgm2': 392, 'bgm3': 523, 'bgm4': 659}
    se = ['se_button', 'se_over1', 'se_over2', 'se_bonus', 'se_open1', 'se_open2', 'se_up', 'se_kin',
          'se2', 'se3', 'se4', 'se5', 'se6']
    tones = dict(bgm, **{n: 700 + 60 * i for i, n in enumerate(se)})
    for n, hz in tones.items():
        subprocess.check_call(['sox', '-R', '-D', '-n', '-r', '11025', '-b', '8', '-e', 'unsigned-integer', '-c', '1',
                               os.path.join(d, n + '.wav'), 'synth', '0.4' if n in bgm else '0.2', 'sine', str(hz), 'vol', '0.5'])


def record():
    """KvStore entries: int type, int key length, key, int size, value (all ints LE)."""
    def entry(t, k, v):
        return struct.pack('<ii', t, len(k)) + k.encode() + struct.pack('<i', len(v)) + v
    out = b''.join(entry(7, k, b'\0') for k in ('sound', 'f1', 'f2'))  # booleans: unmuted, tutorials not seen
    keys = ['b%d' % i for i in range(1, 11)] + ['c%d' % i for i in range(1, 11)] + ['mc1', 'mc2']
    out += b''.join(entry(1, k, struct.pack('<i', 0)) for k in keys)
    with open(os.path.join(ROOT, 'defaultRecord.dat'), 'wb') as f:
        f.write(out)


if __name__ == '__main__':
    os.makedirs(ROOT, exist_ok=True)
    images()
    sounds()
    record()
