#!/usr/bin/env python3
"""Builds the game's data from the readable sources in data/ into src/main/resources/.

    python3 data/build.py

Writes the packs (/ma.pak tables, /co.pak shared scripts, art and animations, /map1.pak the
village), the jar-root images (blank placeholders of the sizes the drawing code expects) and the
silent MIDI files. The outputs are committed beside this generator; run it again after changing
a source.
"""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')


# --- Java DataOutputStream encodings -----------------------------------------------------------

def utf(text):
    """DataOutputStream.writeUTF: a length, then modified UTF-8 (U+0000 as C0 80)."""
    data = bytearray()
    for ch in text:
        c = ord(ch)
        if 0 < c < 0x80:
            data.append(c)
        elif c < 0x800:
            data += bytes([0xC0 | c >> 6, 0x80 | c & 0x3F])
        else:
            data += bytes([0xE0 | c >> 12, 0x80 | c >> 6 & 0x3F, 0x80 | c & 0x3F])
    return struct.pack('>H', len(data)) + bytes(data)


def short(v):
    return struct.pack('>h', v)


def integer(v):
    return struct.pack('>i', v)


def rows(name):
    """The non-comment lines of a source file, split on tabs."""
    with open(os.path.join(HERE, name), encoding='utf-8') as f:
        return [line.rstrip('\n').split('\t') for line in f if line.strip() and not line.startswith('#')]


# --- art: blank placeholders and silent music ----------------------------------------------------

def png(width, height):
    """A fully transparent RGBA PNG."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF)
    raw = b''.join(b'\0' + b'\0' * (4 * width) for _ in range(height))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def silent_midi():
    """One track: a tempo, then a bar of silence before its end."""
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x83\x60\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


# The images, name -> (width, height), and where each ships: the jar root, /co.pak or /map1.pak.
JAR_IMAGES = {
    '/logo.png': (96, 32), '/cover.png': (176, 208), '/option.png': (72, 182), '/firestart.png': (96, 16),
    '/arrow_l.png': (8, 12), '/arrow_d.png': (12, 8),
    '/reel1.png': (10, 10), '/reel2.png': (8, 6), '/reel3.png': (6, 8), '/reel4.png': (12, 12),
    '/name.png': (144, 32), '/up.png': (24, 8), '/armf.png': (26, 26), '/arrow13.png': (16, 12),
    '/armdata1.png': (40, 30), '/armdata2.png': (60, 45), '/armdata3.png': (30, 10),
    '/km.png': (96, 20), '/fg.png': (144, 4), '/itemTitle.png': (144, 32),
    '/num1_0.png': (60, 8), '/num1_1.png': (60, 8), '/num1_2.png': (6, 8), '/num1_3.png': (6, 8), '/num1_4.png': (6, 8),
}
for n in range(3):
    JAR_IMAGES['/head_%d.png' % n] = (40, 40)
    JAR_IMAGES['/armrole%d.png' % n] = (48, 64)
for n in range(1, 8):
    JAR_IMAGES['/mt%d.png' % n] = (64, 16)

CO_IMAGES = {
    '/face.png': (112, 16), '/arm.png': (128, 240), '/rain1.png': (2, 8), '/rain2.png': (2, 6),
    '/snow1.png': (4, 4), '/snow2.png': (3, 3), '/snow3.png': (2, 2), '/h1.png': (6, 6), '/h2.png': (4, 4),
    '/r0.png': (128, 24), '/r1.png': (128, 24), '/r2.png': (128, 24), '/npc.png': (128, 24),
    '/f0.png': (416, 40), '/f1.png': (416, 40), '/f2.png': (416, 40), '/fe.png': (416, 40), '/fb.png': (416, 40),
    '/f32.png': (128, 32), '/sk.png': (256, 32),
}
MAP1_IMAGES = {'/tiles.png': (80, 16)}


# --- animations (.a, the format Animation.parse reads) -----------------------------------------

def animation(box, frames, sequences):
    """box (w, h); frames [(image, x, y, w, h, dx, offsetY)]; sequences [(loop, [frame ids])]."""
    data = short(box[0]) + short(box[1]) + bytes([len(frames)])
    for image, x, y, w, h, dx, offset_y in frames:
        data += bytes([image]) + b''.join(short(v) for v in (x, y, w, h, dx, offset_y))
    data += bytes([len(sequences)])
    for loop, ids in sequences:
        data += bytes([1 if loop else 0, len(ids)]) + bytes(ids)
    return data


def map_actor():
    """A walker 16 x 24 with a 14 x 14 box at its feet: two frames a facing (up, down, left, right).
    Sequences 0-3 stand, 4-7 walk, 8-9 stunned."""
    frames = [(0, i * 16, 0, 16, 24, -1, 10) for i in range(8)]
    stand = [(True, [d * 2]) for d in range(4)]
    walk = [(True, [d * 2, d * 2 + 1]) for d in range(4)]
    return animation((14, 14), frames, stand + walk + [(True, [0]), (True, [0])])


def battle_unit():
    """A fighter 32 x 40: 0 idle, 1 advance, 2 return, 3 attack and 4 cast (once), 5 hurt, 6 fallen."""
    frames = [(0, i * 32, 0, 32, 40, 0, 0) for i in range(13)]
    return animation((32, 40), frames, [(True, [0, 1]), (True, [2, 3]), (True, [2, 3]), (False, [4, 5, 6]),
                                        (False, [7, 8, 9]), (True, [10, 11]), (False, [12])])


def effect(frame_count, size, glow):
    """A spell effect: one sequence that plays its frames in order; with glow, the last frame is
    the second image, a spark in the middle."""
    frames = [(0, i * size, 0, size, size, 0, 0) for i in range(frame_count)]
    if glow:
        frames[-1] = (1, 0, 0, 6, 6, size // 2 - 3, -(size // 2 - 3))
    return animation((size, size), frames, [(True, list(range(frame_count)))])


ANIMATIONS = {
    '/r0.a': map_actor(), '/r1.a': map_actor(), '/r2.a': map_actor(), '/npc.a': map_actor(),
    '/f0.a': battle_unit(), '/f1.a': battle_unit(), '/f2.a': battle_unit(), '/fe.a': battle_unit(), '/fb.a': battle_unit(),
    '/f32.a': effect(4, 32, False), '/skill.a': effect(8, 32, True),
}


# --- tables (.tbd, the formats the loading screen reads) ----------------------------------------

def variables():
    with open(os.path.join(HERE, 'tables', 'variable.txt'), encoding='utf-8') as f:
        names = [line.strip() for line in f if line.strip() and not line.startswith('#')]
    return integer(len(names)) + b''.join(utf(n) for n in names)


def items():
    table = rows('tables/arm.tsv')
    data = integer(len(table))
    for r in table:
        data += short(int(r[0])) + utf(r[1]) + b''.join(short(int(v)) for v in r[2:14]) + utf(r[14])
    return data


def map_actors():
    table = rows('tables/spr.tsv')
    return integer(len(table)) + b''.join(short(int(r[0])) + utf(r[1]) + utf(r[2]) + utf(r[3]) for r in table)


def fighters():
    table = rows('tables/fightSpr.tsv')
    data = integer(len(table))
    for r in table:
        data += integer(int(r[0])) + utf(r[1]) + b''.join(integer(int(v)) for v in r[2:10]) + utf(r[10]) + utf(r[11])
    return data


def skills():
    table = rows('tables/skill.tsv')
    data = integer(len(table))
    for r in table:
        data += short(int(r[0])) + utf(r[1]) + b''.join(short(int(v)) for v in r[2:10]) + utf(r[10]) + utf(r[11]) + utf(r[12])
    return data


def quests():
    table = rows('tables/mainMession.tsv')
    return integer(len(table)) + b''.join(short(int(r[0])) + utf(r[1]) for r in table)


# --- scripts (.s): one command a line, its opcode written as a name -----------------------------

OPCODES = {
    'goto': '\0', 'say': '\1', 'clear': '\2', 'map': '\3', 'msg': '\4', 'run': '\6', 'pose': '\7', 'set': '\b',
    'if': '\t', 'training': '\n', 'end': '\x0b', 'npc': '\f', 'pan': '\r', 'faceall': '\x0e', 'gold': '\x10',
    'turn': '\x11', 'battle': '\x14', 'arena': '\x15', 'walk': '\x16', 'active': '\x17', 'title': '\x18',
    'control': '\x19', 'choice': '\x1b', 'pack': '\x1d', 'learn': '\x1e', 'give': '\x1f', 'hidden': ' ',
    'money': '!', 'shop': '"', 'music': '$', 'levelup': '%', 'healall': '&', 'pause': "'", 'remove': '(',
    'move': ')', 'select': '+', 'rejoin': '4', 'enemies': '5', 'encounters': '6', 'display': '>', 'weather': 'A',
    'quest': 'B', 'unquest': 'C', 'followers': 'D', 'flash': 'K', 'image': 'M', 'tint': 'O', 'center': 'P',
    'forget': 'Q', 'take': 'R', 'party': 'S', 'herolevel': 'T', 'gear': 'U',
}


def script(path):
    """Each line 'name fields' becomes the opcode and its fields; a line of digits is a jump target."""
    data = b''
    with open(path, encoding='utf-8') as f:
        for line in f:
            line = line.strip()
            if not line or line.startswith('#'):
                continue
            if line.isdigit():
                data += utf(line)
                continue
            name, _, fields = line.partition(' ')
            data += utf(OPCODES[name] + fields)
    return data


def scripts(folder):
    base = os.path.join(HERE, 'scripts', folder)
    return {'/' + n: script(os.path.join(base, n)) for n in sorted(os.listdir(base))}


# --- maps (the format TileMap reads) --------------------------------------------------------------

def tile_map(path):
    keys, grid, tiles = {}, [], None
    with open(path, encoding='utf-8') as f:
        lines = [l.rstrip('\n') for l in f if l.strip()]
    for i, line in enumerate(lines):
        words = line.split()
        if line.startswith('#'):
            continue
        if words[0] == 'tiles':
            tiles = (words[1], int(words[2]), int(words[3]))
        elif words[0] == 'key':
            keys[words[1]] = (int(words[2]), int(words[3]), int(words[4]), words[5] if len(words) > 5 else None)
        elif words[0] == 'map':
            grid = lines[i + 1:]
            break
    cols, count = len(grid[0]), len(grid) * len(grid[0])
    cells = [keys[ch] for row in grid for ch in row]
    data = utf(tiles[0]) + short(tiles[1]) + short(tiles[2]) + short(cols) + short(len(grid))
    data += bytes(c[0] & 0xFF for c in cells) + bytes(c[1] & 0xFF for c in cells) + bytes(c[2] for c in cells)
    labels = [(i, c[3]) for i, c in enumerate(cells) if c[3]]
    assert len(cells) == count
    return data + short(len(labels)) + b''.join(short(i) + utf(name) for i, name in labels)


# --- packs (the format ResourcePack reads) --------------------------------------------------------

def pack(entries):
    data = integer(len(entries))
    for name in sorted(entries):
        blob = entries[name]
        assert len(blob) < 32768, name
        data += utf(name) + short(len(blob)) + blob
    return data


def write(name, data):
    with open(os.path.join(OUT, name.lstrip('/')), 'wb') as f:
        f.write(data)


def main():
    os.makedirs(OUT, exist_ok=True)
    write('/ma.pak', pack({'/variable.tbd': variables(), '/arm.tbd': items(), '/spr.tbd': map_actors(),
                           '/fightSpr.tbd': fighters(), '/skill.tbd': skills(), '/mainMession.tbd': quests()}))
    co = scripts('co')
    co.update({name: png(*size) for name, size in CO_IMAGES.items()})
    co.update(ANIMATIONS)
    write('/co.pak', pack(co))
    map1 = scripts('map1')
    map1.update({name: png(*size) for name, size in MAP1_IMAGES.items()})
    map1['/village.map'] = tile_map(os.path.join(HERE, 'maps', 'village.txt'))
    write('/map1.pak', pack(map1))
    for name, size in JAR_IMAGES.items():
        write(name, png(*size))
    write('/main.mid', silent_midi())
    write('/ft.mid', silent_midi())


if __name__ == '__main__':
    main()
