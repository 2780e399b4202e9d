#!/usr/bin/env python3
"""Writes the game's data into src/main/resources/ and checks it against the Java readers.

Placeholder art (flat-colour sheets), the image and string tables, config 99, the animation
resources, music 9, the menu level and the 11 levels. Deterministic; stdlib only.
Run from anywhere:  python3 tools/make_data.py   (the checks always run after writing).
"""
import os, re, struct, sys, zlib
from collections import deque

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
RES = os.path.join(ROOT, 'src/main/resources')
JAVA = os.path.join(ROOT, 'src/main/java/userapp')


def java(name):
    with open(os.path.join(JAVA, name)) as f:
        return f.read()


def java_ints(src, name):
    """The int array literal `name[] = {...}` or `name = new int[] {...}` of a Java source."""
    m = re.search(name + r'(?:\[\])?\s*=\s*(?:new int\[\]\s*)?\{([^}]*)\}', src)
    return [int(v) for v in m.group(1).replace('\n', ' ').split(',') if v.strip()]


GAME, ANIM = java('GameCanvas.java'), java('SpriteAnimation.java')
IMAGE_PATHS = re.findall(r'"/([^"]+)"', java('ImageAssets.java'))
MAP_IDS, DATA_IDS, SCRIPT_IDS = (java_ints(GAME, 'level%sIds' % c) for c in ('Map', 'Data', 'Script'))
MESSAGE_IDS = java_ints(GAME, 'messageIds')
RESOURCE_TABLE = java_ints(ANIM, 'resourceTable')

u16 = lambda v: struct.pack('<H', v)


def write(path, data):
    path = os.path.join(RES, path.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data.encode('utf-8') if isinstance(data, str) else data)


# ---------------------------------------------------------------- images
# (first, last, sheet, x, y, w, h): every id first..last is that rectangle of sheet IMAGE_PATHS[sheet]
TABLE = [(k, k, 0, k % 8 * 16, k // 8 * 16, 16, 16) for k in range(23)] + [
    (23, 23, 1, 0, 0, 16, 16), (24, 24, 2, 0, 0, 16, 16),
    (25, 68, 9, 0, 0, 14, 14), (69, 154, 5, 0, 0, 14, 14), (155, 371, 6, 0, 0, 14, 14),
    (372, 372, 8, 0, 0, 14, 14), (373, 512, 4, 0, 0, 14, 14), (513, 532, 7, 0, 0, 14, 14),
    (533, 535, 11, 0, 0, 14, 14), (536, 557, 10, 0, 0, 14, 14), (558, 565, 15, 0, 0, 14, 14),
    (566, 571, 16, 0, 0, 14, 14), (572, 579, 14, 0, 0, 8, 8)] + [
    (581 + k, 581 + k, 17, 0, 6 * k, 40 - 5 * k, 6) for k in range(8)] + [
    (589, 589, 17, 40, 0, 8, 8), (590, 590, 12, 0, 0, 3, 3), (591, 591, 12, 3, 0, 5, 5),
    (592, 592, 13, 0, 0, 4, 4), (593, 593, 23, 0, 0, 16, 16), (594, 594, 20, 0, 0, 4, 4),
    (596, 603, 18, 0, 0, 7, 7),
    # message box as a 3x3 patch: corners TL TR BL BR, left/right edges, top/bottom edges, panel
    (605, 605, 19, 0, 0, 6, 6), (606, 606, 19, 14, 0, 6, 6), (607, 607, 19, 0, 14, 6, 6),
    (608, 608, 19, 14, 14, 6, 6), (609, 609, 19, 0, 6, 6, 8), (610, 610, 19, 14, 6, 6, 8),
    (611, 611, 19, 6, 0, 8, 6), (612, 612, 19, 6, 14, 8, 6), (613, 613, 19, 6, 6, 8, 8),
    (615, 622, 21, 0, 0, 14, 14), (623, 631, 22, 0, 0, 14, 14), (632, 642, 3, 0, 0, 14, 14),
    (643, 643, 26, 0, 0, 176, 8), (644, 644, 25, 0, 0, 120, 12), (645, 645, 27, 0, 0, 176, 110),
    (646, 646, 28, 0, 0, 16, 10), (647, 647, 29, 0, 0, 166, 176), (648, 648, 30, 0, 0, 8, 16),
    (649, 649, 31, 0, 0, 120, 60), (650, 650, 32, 0, 0, 120, 60)]

COLOURS = {  # sheet name -> flat RGB
    'floors': (104, 100, 92), 'door1': (150, 140, 110), 'door2': (130, 120, 95),
    'queen': (190, 40, 160), 'marine_45': (40, 220, 80), 'grenadier': (255, 140, 20),
    'predator': (30, 220, 235), 'blade': (150, 255, 170), 'predator_cloaking': (180, 240, 250),
    'alien_optimized': (230, 30, 30), 'kokon': (140, 90, 255), 'scientist': (240, 220, 90),
    'plazma': (255, 255, 90), 'spit': (190, 255, 0), 'pickupsyawa': (255, 255, 255),
    'scientistdead': (150, 130, 60), 'doodad_beacon_01': (255, 200, 0), 'hud_elements': (60, 230, 60),
    'enemy_arrows_medium': (255, 50, 50), 'popup_border': (52, 62, 84), 'grenade': (110, 130, 40),
    'forse_field': (110, 160, 255), 'control_center': (160, 160, 200), 'boom': (255, 180, 40),
    'font_outline': (230, 230, 230), 'logo': (80, 110, 180), 'menu_bg_up': (34, 44, 74),
    'menu_bg_down': (26, 32, 52), 'menu_cursor': (120, 140, 190), 'text_screen': (20, 26, 42),
    'scroll_marker': (140, 150, 172), 'splash_superscape': (255, 210, 40), 'splash_fox': (255, 120, 40),
    'splash_fox_exit': (255, 240, 130), 'font-g': (200, 200, 200), 'font': (210, 210, 210),
    'font_small_java': (220, 220, 220)}


def png(w, h, pixel):
    rows = b''.join(b'\0' + b''.join(bytes(pixel(x, y)) for x in range(w)) for y in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def sheet_size(i):
    rects = [r for r in TABLE if r[2] == i]
    return (max(r[3] + r[5] for r in rects), max(r[4] + r[6] for r in rects)) if rects else (8, 8)


def make_images():
    for i, path in enumerate(IMAGE_PATHS):
        c = COLOURS[path[:-4]]
        dark = tuple(v * 2 // 3 for v in c)
        edge = (lambda x, y: x % 16 in (0, 15) or y % 16 in (0, 15)) if i == 0 else (lambda x, y: False)
        write(path, png(*sheet_size(i), lambda x, y: dark if edge(x, y) else c))
    lines = ['# image table: first last sheet x y w h (sheet = index into ImageAssets.IMAGE_PATHS)']
    write('images.txt', '\n'.join(lines + [' '.join(map(str, r)) for r in TABLE]) + '\n')


# ---------------------------------------------------------------- texts
HELP = ('Move with the arrow keys or with 2, 4, 6 and 8.\n\n'
        'Press fire or 5 to attack. Your shots go to the marked target, the nearest enemy in sight.\n\n'
        'Key 1 turns your cloak on and off. While it is on, enemies lose sight of you, but it uses up '
        'charge. Stand on a charge point to fill your charge again.\n\n'
        'Walk over a health pickup to heal your wounds.\n\n'
        'Doors open by themselves when you come near them, and close again behind you.\n\n'
        'The right soft key pauses the game.\n\n'
        'You win a mission by clearing all of its enemies. Some missions run on a timer, shown at the '
        'top of the screen. If you fall, you return to your last position; when no lives are left, the '
        'mission fails.')
BRIEFINGS = [  # messageIds index i = level i's opening message
    'Training. Two creatures broke into the next room. Walk up to the door to open it, press fire to '
    'attack, and clear them both.',
    'The storage rooms are overrun. Clear every room behind the doors.',
    'The reactor hall is infested. You have two minutes to clear it before the hall is sealed.',
    'A hunter has been seen in the labs. Clear the labs and everything in them.',
    'The hangar is under attack and more intruders are on the way. Clear them all.',
    'Final sweep of the base. Clear every enemy, the hunters too.',
    'Now you are the hunter. A squad of soldiers guards this outpost. Take them all down. '
    'Key 1 turns your cloak on and off.',
    'The soldiers called for help. Survive for two minutes, or clear them all.',
    'A grenadier covers the barracks. Take out the whole squad.',
    'The squad dug in at the depot, and more are coming. Clear them all.',
    'The last hall. Clear every soldier to end the hunt.']
OTHER_MESSAGES = {  # messageIds index -> text
    11: 'Reinforcements are coming.', 12: 'Time is running out!', 14: 'The door is locked.',
    16: 'Enemy movement detected.', 17: 'Area secure. Move on.',
    18: 'Stand on a charge point to recharge.', 19: 'Watch out for grenades.',
    20: 'Enemies are closing in.', 21: 'A patrol is heading your way.', 22: 'Hold this position.',
    23: 'The timer has started.', 24: 'Half of the enemies are down.', 25: 'Only a few enemies remain.',
    26: 'Supplies found.', 27: 'The power is back on.', 28: 'Alarm! The whole base is alerted.',
    29: 'Something moves in the vents.', 30: 'Stay out of the open.', 31: 'The way out is clear.',
    32: 'Use your cloak to slip past.', 33: 'Your charge is low.', 34: 'Health restored.',
    35: 'Enemies sighted ahead.', 36: 'Keep moving.', 37: 'Search the rooms.',
    38: 'You found the data disk.', 39: 'The lights are failing.', 40: 'Backup has arrived.',
    41: 'The nest is stirring.', 42: 'Clear the area.'}
TEXTS = {3: 'Loading', 4: 'Play', 5: 'Sound: on', 6: 'Sound: off', 7: 'Help', 8: 'Reset progress',
         9: 'Exit', 10: 'Continue', 11: 'Main menu', 12: 'Level %d', 13: HELP,
         14: 'Reset all progress?', 15: 'Exit the game?', 16: 'Continue', 17: 'Paused',
         18: 'Game paused', 19: 'Mission complete', 20: 'Mission failed',
         21: 'Kills: %d\n\nScore: %d of %d\n\nPickups: %d of %d\n\nLives used: %d of %d\n\nTime: %d s',
         22: 'Help', 23: 'Select level', 48: 'Yes', 49: 'No', 50: 'Select', 51: 'Back'}
for i, t in list(enumerate(BRIEFINGS)) + list(OTHER_MESSAGES.items()):
    TEXTS.setdefault(MESSAGE_IDS[i], t)


def make_texts():
    lines = [TEXTS.get(i, '').replace('\n', '\\n') for i in range(max(TEXTS) + 1)]
    write('texts.txt', '\n'.join(lines) + '\n')


# ---------------------------------------------------------------- config 99 (loadConfig's order)
CONFIG = [
    # mapSeed defaultCharge unitRangeDefault scoreDefault lifeDefault unitSpeed unitRange attackDelay
    3, 200, 1, 0, 0, 6, 4, 10,
    # buildCost tileScale tileHalf hitRadius turnRate maxUnits startGold startLives spawnMode spawnRate
    20, 4096, 4096, 2048, 1365, 3, 0, 0, 1, 1,
    # roundTime bonusTime maxWaves bonusGold, then ammo reload rangeBonus splash critical repair
    1000, 300, 3, 0, 0, 0, 0, 0, 0, 0,
    50, 8, 10, 6144, 0, 1000, 16384, 0, 0, 0,  # 0 enemy marine: hp dmg cost speed armor cd range slow poison frames
    100, 25, 0, 12288, 0, 300, 20480, 0,  # 29 player marine: hp dmg cost speed armor cd range frames
    80, 12, 20, 8192, 0, 1200, 16384, 0, 0, 0,  # 1 enemy predator (as unit 0)
    150, 40, 0, 12288, 0, 600, 20480, 0,  # 30 player predator (as unit 29)
    60, 15, 15, 4096, 0, 6144, 0, 0, 0, 16384,  # 2 grenadier: hp dmg cost speed armor splash slow poison frames range
    40, 10, 10, 8192, 0, 0, 0, 0, 1000, 12288, 0,  # 21 soldier: ... splash slow poison cd range frames
    30, 0, 5, 0, 0,  # 5 cocoon: hp dmg cost speed armor
    50, 8, 10, 8192, 0, 800, 6144, 0, 0, 0,  # 6 (as unit 0)
    200, 20, 50, 6144, 0, 1000, 8192, 0, 0, 0,  # 20 (as unit 0)
    20, 0, 300, 30, 30, 5, 40, 10, 1,  # 10 hp dmg, 11 hp dmg, 12/13 hp dmg, 15 hp dmg flying
    1000, 16384, 1000, 16384, 1000, 16384,  # 16, 18, 19: cd range
    30, 10, 0, 40, 12, 0, 60, 15, 0,  # 9, 22, 23: hp dmg frametype
    1000, 16384, 1000, 16384, 1000, 16384,  # 24, 25, 26: cd range
    100, 15, 30, 4096, 0, 0, 0, 0, 1000, 16384, 0,  # 27: hp dmg cost speed armor splash slow poison cd range frames
    50, 10, 8192, 6144, 800, 0]  # 8: hp dmg speed range cd frames


# ---------------------------------------------------------------- animations
def anim(w, h, seqs):
    """seqs: list of (period, frames); a frame is a list of parts (tile, x, y). Sequence id = position."""
    out = struct.pack('<HHB', w, h, len(seqs))
    for i, (period, frames) in enumerate(seqs):
        out += struct.pack('<HHBB', i, period, len(frames), 0)
        for parts in frames:
            out += bytes([len(parts)]) + b''.join(struct.pack('<Bhh', *p) for p in parts)
    return out


def make_anims():
    one = lambda tile, x=-7, y=-7: [[(tile, x, y)]]
    unit = [(1000, one(0)), (200, one(0) * 2), (200, one(0)), (1000, one(0))]
    hud = lambda tiles: [[(t, 4, -12)] for t in tiles]
    out = {}
    for group in range(len(RESOURCE_TABLE) // 3):
        res = RESOURCE_TABLE[group * 3]
        if group == 17:
            out[res] = anim(40, 12, [(100, hud([7, 5, 3, 0])), (1000, hud([0])), (100, hud(range(8))),
                                     (100, hud([8] * 3))])
        else:
            out[res] = anim(14, 14, unit + ([(1000, one(217))] if group == 1 else []))
    for res, data in out.items():
        write('res/%d' % res, data)
    return out


# ---------------------------------------------------------------- music 9
def make_music():
    track = b'\x00\xff\x51\x03\x07\xa1\x20\x00\xc0\x00'  # tempo 120 bpm, program 0
    for note, ticks in [(60, 48), (64, 48), (67, 48), (72, 48), (67, 48), (72, 120)]:
        track += bytes([0, 0x90, note, 100, ticks, 0x80, note, 0])  # ticks < 128: one-byte delta
    track += b'\x00\xff\x2f\x00'
    write('res/9', b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)


# ---------------------------------------------------------------- levels
# Art: '#' wall (tile 0), '.' floor 1, ',' floor 2, '@' player start, '+' health pickup,
# '*' charge point, '0'..'9' waypoints, lowercase = enemy (see its legend), uppercase = patrol target
# of the enemy with that lowercase letter, '|' doorway in a vertical wall (door on the wall above,
# orientation 0), '-' doorway in a horizontal wall (door on the wall to its left, orientation 2).
# Markers stand on the floor tile left of them. enemies: letter -> unit kind, in record order.
# regions: (x0, y0, x1, y1) inclusive rectangles, floor tiles only. script: extra records
# (event, eventArg, action, arg1, arg2); the briefing at time 0 and the win at the total kill count
# (placed enemies plus spawns) are added.
LEVELS = [
    dict(kind=0, enemies='a9 b9', regions=[(8, 8, 14, 10)], art=[
        '################',
        '#......#.......#',
        '#.+....#....b..#',
        '#......#.......#',
        '#...@..|..a....#',
        '#......#.......#',
        '#......#.......#',
        '#.*....#......B#',
        '#......#,,,,,,,#',
        '#0.....#,,,,,,1#',
        '#......#,,,,,,,#',
        '################']),
    dict(kind=0, enemies='a9 b9 c21', regions=[(7, 6, 16, 11)], art=[
        '##################',
        '#.....#..........#',
        '#..@..#..a.......#',
        '#.....|..........#',
        '#.+...#.....A....#',
        '#.....#######-####',
        '#*....#,,,,,,,,,,#',
        '###.###,,,,,,,,,,#',
        '#.....#,,,b,,,,c,#',
        '#0....|,,,,,,,,,,#',
        '#.....#,,,,,,,B,1#',
        '#.....#,,,,,,,,,,#',
        '##################']),
    dict(kind=0, enemies='a9 b9 c21 d21', regions=[(10, 7, 18, 12)],
         script=[(0, 0, 4, 2, 0), (0, 90, 0, 12, 0), (228, 0, 2, 0, 0)], art=[
        '####################',
        '#........#,,,,,,,,,#',
        '#..@.....#,,,a,,,,,#',
        '#........|,,,,,,,A,#',
        '#.+......#,,,,,,,,,#',
        '#........#,,,,,,,,,#',
        '#.*......###-#######',
        '#........#.........#',
        '####-#####.....c...#',
        '#........#.........#',
        '#..b.....|......d..#',
        '#0.......#.......D.#',
        '#.......B#........1#',
        '####################']),
    dict(kind=0, enemies='a9 b2 c21 d1', regions=[(8, 10, 18, 13)], art=[
        '####################',
        '#......#...........#',
        '#..@...#..a.....A..#',
        '#......|...........#',
        '#.+....#...........#',
        '#......#####-#######',
        '#.*....#...........#',
        '#......#..b........#',
        '##.#####...........#',
        '#......#######-#####',
        '#0.....#,,,,,,,,,,,#',
        '#......#,,,c,,,,,,,#',
        '#......#,,,,,,,d,,,#',
        '#......#,,,C,,,,,1,#',
        '####################']),
    dict(kind=0, enemies='a9 b9 c2 d21 e1', regions=[(10, 10, 20, 14)],
         script=[(0, 30, 0, 11, 0), (0, 30, 10, 9, 1), (0, 31, 11, 9, 0)], art=[
        '######################',
        '#.......#............#',
        '#..@....#...a........#',
        '#.......|........A...#',
        '#.+.....#............#',
        '#.......#..b.........#',
        '#.*.....#............#',
        '#.......######-#######',
        '#.......#,,,,,,,,,,,,#',
        '####-####,,,,c,,,,,,,#',
        '#.......#,,,,,,,,,,,,#',
        '#...d...|,,,,,,,,e,,,#',
        '#.......#,,,,,,,,,,,,#',
        '#0....D.#,,,,,,,,E,,,#',
        '#.......#,,,,,,,,,,1,#',
        '######################']),
    dict(kind=0, enemies='a9 b9 c21 d2 e1 f1', regions=[(9, 8, 22, 12)],
         script=[(0, 40, 0, 11, 0), (0, 40, 10, 9, 1), (0, 41, 11, 21, 0)], art=[
        '########################',
        '#.......#..............#',
        '#..@....#....a.........#',
        '#.......|..........A...#',
        '#.+.....#..............#',
        '#.......#.......b......#',
        '#.*.....#..............#',
        '#.......#######-########',
        '###.#####,,,,,,,,,,,,,,#',
        '#.......#,,,,,,,,,,,,,,#',
        '#...c...#,,,d,,,,,,,,,,#',
        '#.......|,,,,,,,,,,,,,,#',
        '#.....C.#,,,,,,,,,,,,,,#',
        '#.......#####-##########',
        '#0......#..............#',
        '#.......#...e.....f....#',
        '#.......#.........F...1#',
        '########################']),
    dict(kind=1, enemies='a0 b0 c21', regions=[(8, 7, 14, 12)], art=[
        '################',
        '#......#.......#',
        '#..@...#...a...#',
        '#......|.......#',
        '#.+....#.......#',
        '#.*....#....A..#',
        '#......####-####',
        '#......#,,,,,,,#',
        '##.#####,,b,,,,#',
        '#......#,,,,,,,#',
        '#0.....|,,,,,c,#',
        '#......#,,,,,,,#',
        '#......#B,,,,,1#',
        '################']),
    dict(kind=1, enemies='a0 b21 c2', regions=[(10, 7, 18, 12)],
         script=[(0, 0, 4, 2, 0), (0, 20, 0, 11, 0), (0, 20, 10, 0, 1), (0, 50, 11, 21, 0),
                 (0, 60, 0, 22, 0), (0, 80, 10, 9, 1), (228, 0, 1, 0, 0)], art=[
        '####################',
        '#........#.........#',
        '#..@.....#...a.....#',
        '#........|.........#',
        '#.+......#.......A.#',
        '#.*......#.........#',
        '#........####-######',
        '####-#####,,,,,,,,,#',
        '#........#,,,b,,,,,#',
        '#........#,,,,,,,,,#',
        '#...c....|,,,,,,,,,#',
        '#0.......#,,,,,,,,,#',
        '#.....C..#,,,,,,,,1#',
        '####################']),
    dict(kind=1, enemies='a0 b0 c21 d2', regions=[(8, 7, 16, 14)], art=[
        '##################',
        '#......#.........#',
        '#..@...#..a......#',
        '#......|......A..#',
        '#.+....#.........#',
        '#.*....#..b......#',
        '#......#####-#####',
        '###.####,,,,,,,,,#',
        '#......#,,,,,,,,,#',
        '#......#,,c,,,,,,#',
        '#......|,,,,,,,,,#',
        '#..d...#,,,,,,C,,#',
        '#......#,,,,,,,,,#',
        '#0.....#,,,,,,,,,#',
        '#....D.#,,,,,,,,1#',
        '##################']),
    dict(kind=1, enemies='a0 b21 c2 d2 e9', regions=[(9, 7, 20, 14)],
         script=[(0, 30, 0, 11, 0), (0, 30, 10, 0, 1), (0, 31, 11, 21, 0)], art=[
        '######################',
        '#.......#............#',
        '#..@....#...a........#',
        '#.......|.........A..#',
        '#.+.....#............#',
        '#.*.....#....b.......#',
        '#.......#######-######',
        '#.......#,,,,,,,,,,,,#',
        '####-####,,,,c,,,,,,,#',
        '#.......#,,,,,,,,,,,,#',
        '#.......|,,,,,,,,d,,,#',
        '#...e...#,,,,,,,,,,,,#',
        '#.......#,,,,,,,,,,,,#',
        '#0....E.#,,,,,,,,,,1,#',
        '#.......#,,,,,,,,,,,,#',
        '######################']),
    dict(kind=1, enemies='a0 b0 c21 d21 e2 f9', regions=[(8, 7, 22, 12)],
         script=[(0, 30, 0, 11, 0), (0, 30, 10, 0, 1), (0, 60, 0, 28, 0), (0, 60, 11, 2, 0),
                 (0, 61, 10, 9, 2)], art=[
        '########################',
        '#......#.......#.......#',
        '#..@...#...a...#...b...#',
        '#......|.......|.......#',
        '#.+....#.......#.....B.#',
        '#.*....#.......#.......#',
        '#......####-######-#####',
        '#......#,,,,,,,,,,,,,,,#',
        '###.####,,,,,,,,,,,,,,,#',
        '#......#,,,c,,,,,,,d,,,#',
        '#......|,,,,,,,,,,,,,,,#',
        '#..e...#,,,,,,,,,,,,,2,#',
        '#......#,,,,,,,,,,,,,,,#',
        '#......#######-#########',
        '#0.....#...............#',
        '#......#....f..........#',
        '#......#......F.......1#',
        '########################'])]
MENU_LEVEL = dict(kind=None, enemies='a9 b21 c0 d1 e2', regions=[(1, 6, 22, 7)], art=[
    '########################',
    '#......#.......#.......#',
    '#..a...#...b...#...c...#',
    '#..............#.......#',
    '#......#..A.........C..#',
    '###.########.#####.#####',
    '#,,,,,,,,,,,,,,,,,,,,,,#',
    '#,,d,,,,,,,,,,,,,,,B,,,#',
    '###.######.#######.#####',
    '#.+....#..........e...*#',
    '#0.D...#......E.......1#',
    '########################'])


def direction(dx, dy):
    """GameCanvas.directionIndex: 0 north, 2 east, 4 south, 6 west."""
    if 500 * abs(dx) >= 1207 * abs(dy):
        return 2 if dx > 0 else 6
    if 500 * abs(dy) >= 1207 * abs(dx):
        return 4 if dy > 0 else 0
    return (3 if dy > 0 else 1) if dx > 0 else (5 if dy > 0 else 7)


def build_level(L):
    """-> dict of tiles (rows of ints), map bytes, data bytes, and the parsed parts for the checks."""
    art = L['art']
    w, h = len(art[0]), len(art)
    assert all(len(r) == w for r in art), 'ragged art'
    tiles, marks = [], {}
    for y, row in enumerate(art):
        tiles.append([])
        for x, ch in enumerate(row):
            marks.setdefault(ch, []).append((x, y))
            left = tiles[y][x - 1] if x else 0
            tiles[y].append({'#': 0, ',': 2, '.': 1}.get(ch, left if left in (1, 2) else 1))
    at = lambda ch: marks.get(ch, [])
    waypoints = [at(str(d))[0] for d in range(10) if at(str(d))]
    regions = [[(x, y) for y in range(y0, y1 + 1) for x in range(x0, x1 + 1) if tiles[y][x]]
               for x0, y0, x1, y1 in L['regions']]
    charge = 4 if L['kind'] == 1 else 1
    records = [(0, x, y) for x, y in at('+')] + [(charge, x, y) for x, y in at('*')]
    doors = sorted([(x, y, 0, x, y - 1) for x, y in at('|')] + [(x, y, 2, x - 1, y) for x, y in at('-')],
                   key=lambda d: (d[1], d[0]))
    spawns = []  # (group, kind, x, y, facing, patrol x, patrol y)
    player = at('@')[0] if at('@') else None
    if player:
        spawns.append((0, L['kind'], player[0], player[1], 2, 255, 255))
    first = len(spawns)  # sprite index of the first non-player record
    features = [(5, first + i, dx, dy) for i, (dx, dy, _, _, _) in enumerate(doors)]
    spawns += [(255, 14, x, y, o, 255, 255) for _, _, o, x, y in doors]
    enemies = [(e[0], int(e[1:])) for e in L['enemies'].split()]
    for letter, kind in enemies:
        (x, y), = at(letter)
        face = direction(player[0] - x, player[1] - y) if player else 4
        tx, ty = at(letter.upper())[0] if at(letter.upper()) else (255, 255)
        spawns.append((255, kind, x, y, face, tx, ty))
    mp = b'AVMP' + bytes(4) + bytes([w, h])
    flat = [t for row in tiles for t in row]
    i = 0
    while i < len(flat):
        n = 1
        while i + n < len(flat) and flat[i + n] == flat[i] and n < 255:
            n += 1
        mp += bytes([n, flat[i]])
        i += n
    data = (u16(3 * len(waypoints)) + b''.join(bytes([0, x, y]) for x, y in waypoints)
            + bytes([len(regions)] + [len(r) for r in regions] + [v for r in regions for p in r for v in p])
            + u16(3 * len(records)) + b''.join(bytes(r) for r in records) + u16(0)
            + u16(4 * len(features)) + b''.join(bytes(f) for f in features)
            + u16(7 * len(spawns)) + b''.join(bytes(s) for s in spawns))
    script = None
    if L is not MENU_LEVEL:
        extra = L.get('script', [])
        total = len(enemies) + sum(1 for r in extra if r[2] in (10, 11))
        recs = [(0, 0, 0, LEVELS.index(L), 0)] + extra + [(1, total, 1, 0, 0)]
        script = u16(5 * len(recs)) + b''.join(bytes(r) for r in recs)
    return dict(w=w, h=h, tiles=tiles, map=mp, data=data, script=script, waypoints=waypoints,
                regions=regions, records=records, features=features, spawns=spawns, doors=doors)


# ---------------------------------------------------------------- checks (the Java readers, step by step)
def s8(b):
    return b - 256 if b > 127 else b


def read_map(d):
    """TileMap.loadHeader."""
    assert d[:4] == b'AVMP'
    w, h = s8(d[8]), s8(d[9])
    size, tiles, i, index = w * h, [0] * (w * h), 10, 0
    while True:
        count, tile = d[i], d[i + 1]
        i += 2
        for _ in range(count):
            tiles[index] = tile  # IndexError = ArrayIndexOutOfBounds in Java
            index += 1
        if not index < size:
            break
    assert i == len(d), 'map bytes left over'
    return w, h, [tiles[y * w:(y + 1) * w] for y in range(h)]


def read_data(d):
    """loadWaypoints, loadLookupTable, loadMapRecords, skipRecords, loadSpriteCells, spawnFromData."""
    r16 = lambda o: d[o] + d[o + 1] * 256
    n, o = r16(0) // 3, 2
    waypoints = [(d[o + 3 * k + 1], d[o + 3 * k + 2]) for k in range(n)]
    o += 3 * n
    count = d[o]
    o += 1
    lengths = list(d[o:o + count])
    o += count
    regions = []
    for ln in lengths:
        regions.append([(d[o + 2 * k], d[o + 2 * k + 1]) for k in range(ln)])
        o += 2 * ln
    n = r16(o) // 3
    records = [tuple(d[o + 2 + 3 * k:o + 5 + 3 * k]) for k in range(n)]
    o += 2 + 3 * n
    o += 2 + r16(o) // 3 * 3
    size = r16(o)
    features = [tuple(d[o + 2 + k:o + 6 + k]) for k in range(0, size, 4)]
    o += 2 + size
    n = r16(o) // 7
    spawns = [tuple(d[o + 2 + 7 * k:o + 9 + 7 * k]) for k in range(n)]
    o += 2 + 7 * n
    assert o == len(d), 'data bytes left over'
    return dict(waypoints=waypoints, regions=regions, records=records, features=features, spawns=spawns)


def reach(tiles, start, closed=()):
    seen, todo = {start}, deque([start])
    while todo:
        x, y = todo.popleft()
        for p in ((x + 1, y), (x - 1, y), (x, y + 1), (x, y - 1)):
            if tiles[p[1]][p[0]] and p not in seen and p not in closed:
                seen.add(p)
                todo.append(p)
    return seen


def check_level(name, L, lv, script):
    w, h, tiles = read_map(lv['map'])
    assert (w, h, tiles) == (lv['w'], lv['h'], lv['tiles']) and w < 128 and h < 128, name
    assert not any(tiles[0]) and not any(tiles[-1]) and all(not r[0] and not r[-1] for r in tiles)
    parsed = read_data(lv['data'])
    for key in parsed:
        assert parsed[key] == [tuple(v) if key != 'regions' else v for v in lv[key]], (name, key)
    floor = lambda x, y: tiles[y][x] != 0
    spawns = parsed['spawns']
    players = [s for s in spawns if s[0] == 0]
    start = (players[0][2], players[0][3]) if players else (spawns[0][2], spawns[0][3])
    ok = reach(tiles, start)  # doorways are floor tiles: doors count as passable
    doorways = {(f[2], f[3]) for f in parsed['features']}
    shut = reach(tiles, start, doorways)
    order = [s for s in spawns if s[0] == 0] + [s for s in spawns if s[0] != 0]  # sprite index order
    for f in parsed['features']:
        _, idx, x, y = f
        g, kind, dx, dy, o = order[idx][:5]
        assert f[0] == 5 and kind == 14 and not floor(dx, dy) and floor(x, y), (name, f)
        across = [(x - 1, y), (x + 1, y)] if o == 0 else [(x, y - 1), (x, y + 1)]
        along = [(x, y - 1), (x, y + 1)] if o == 0 else [(x - 1, y), (x + 1, y)]
        assert (dx, dy) in along and all(floor(*p) for p in across) and not any(floor(*p) for p in along)
    enemies = [s for s in spawns if s[0] != 0 and s[1] != 14]
    for s in enemies + players:
        assert floor(s[2], s[3]) and (s[2], s[3]) in ok, (name, s)
        assert s[5] == 255 or (floor(s[5], s[6]) and (s[5], s[6]) in ok), (name, s)
    for p in parsed['records'] + [(0,) + wp for wp in parsed['waypoints']]:
        assert floor(p[1], p[2]) and (p[1], p[2]) in ok, (name, p)
    assert parsed['regions'] and all(r and all(p in ok for p in r) and len(r) < 256 for r in parsed['regions'])
    info = '%s %dx%d enemies %s' % (name, w, h, ' '.join(str(s[1]) for s in enemies))
    if script is None:
        return info + ' (menu)'
    assert players and 2 <= len(enemies) <= 6 and {0, 1 if players[0][1] == 0 else 4} <= {r[0] for r in parsed['records']}
    assert doorways and any((s[2], s[3]) not in shut for s in enemies), name + ': no enemy behind a door'
    n = script[0] + script[1] * 256
    recs = [tuple(script[2 + k:7 + k]) for k in range(0, n, 5)]
    assert n % 5 == 0 and 2 + n == len(script)
    for r in recs:
        if r[2] == 10:
            assert r[4] < len(parsed['waypoints']), (name, r)
        if r[2] == 11:
            assert r[4] < len(parsed['regions']), (name, r)
        if r[2] == 0:
            assert len(TEXTS.get(MESSAGE_IDS[r[3]], '')) > 1, (name, r)
    total = len(enemies) + sum(1 for r in recs if r[2] in (10, 11))
    assert (1, total, 1, 0, 0) in recs, name
    return info + ' + %d spawned, player kind %d, doors %s' % (
        total - len(enemies), players[0][1],
        ' '.join('(%d,%d)%s' % (x, y, 'v' if o == 0 else 'h') for x, y, o, _, _ in lv['doors']))


def check_config():
    """Walks loadConfig's body: one value per nextData(), loadUnitData(n) reads 5 per frame."""
    body = GAME[GAME.index('static int loadConfig()'):]
    body = body[:body.index('resetDataCursor();')]
    pos, frames = 0, {}
    for line in body.split('\n'):
        m = re.search(r'unitFrameCount\[(\d+)\]\s*=\s*nextData', line)
        if m:
            frames[m.group(1)] = CONFIG[pos]
        m = re.search(r'loadUnitData\((\d+)\)', line)
        pos += line.count('nextData()') + (5 * frames.get(m.group(1), 0) if m else 0)
    assert pos == len(CONFIG) == 157, (pos, len(CONFIG))


def check_anim(res, d):
    """SpriteAnimation.load; every part's image id must be in the image table."""
    group = RESOURCE_TABLE[::3].index(res)
    offset = RESOURCE_TABLE[group * 3 + 1]
    ids = {i for r in TABLE for i in range(r[0], r[1] + 1)}
    count, pos = d[4], 5
    assert count != 7
    for seq in range(count):
        ident, period, frames = d[pos] + d[pos + 1] * 256, d[pos + 2] + d[pos + 3] * 256, d[pos + 4]
        assert ident == seq and period > 0 and frames > 0
        pos += 6
        for _ in range(frames):
            parts = d[pos]
            pos += 1
            for _ in range(parts):
                assert d[pos] + offset in ids, (res, d[pos] + offset)
                pos += 5
    assert pos == len(d) and count >= (5 if group == 1 else 4)


def main():
    make_images()
    make_texts()
    write('res/99', b''.join(struct.pack('<i', v) for v in CONFIG))
    anims = make_anims()
    make_music()
    report = []
    for name, L, ids in [('menu', MENU_LEVEL, (85, 86, None))] + [
            ('level %d' % i, L, (MAP_IDS[i], DATA_IDS[i], SCRIPT_IDS[i])) for i, L in enumerate(LEVELS)]:
        lv = build_level(L)
        write('res/%d' % ids[0], lv['map'])
        write('res/%d' % ids[1], lv['data'])
        if ids[2] is not None:
            write('res/%d' % ids[2], lv['script'])
        report.append(check_level(name, L, lv, lv['script']))
    # checks on the remaining data
    check_config()
    for res, d in anims.items():
        check_anim(res, d)
    assert len(anims) == 19 and len(IMAGE_PATHS) == 37
    lines = open(os.path.join(RES, 'texts.txt'), encoding='utf-8').read().split('\n')
    for i in [2, 3, 16, 18, 48, 49, 50, 51] + list(range(4, 24)) + MESSAGE_IDS:
        assert len(lines[i]) > 1, i
    first = LEVELS[0]['art']
    (px, py), = [(r.index('@'), y) for y, r in enumerate(first) if '@' in r]
    (ax, ay), = [(r.index('a'), y) for y, r in enumerate(first) if 'a' in r]
    assert abs(ax - px) + abs(ay - py) <= 8, 'level 0: first enemy too far'
    print('\n'.join(report))
    print('ok: %d sheets, %d table lines, %d texts, config %d ints, %d animations'
          % (len(IMAGE_PATHS), len(TABLE), len(lines) - 1, len(CONFIG), len(anims)))


if __name__ == '__main__':
    main()
