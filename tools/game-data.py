#!/usr/bin/env python3
"""Writes the game's data in its plainest working form into src/main/game/assets:

- data/strings.bin: the strings table (ResourceManager.loadStrings), with both seeds 0 (no mask).
- data/data.bin, data/levels.bin: the tables Variables.init reads. Big-endian; each file is
  sections of a short count and that many entries; a short[] or int[] entry is a short n and n
  values, a 2D entry a short n and n 1D entries, a 3D entry a short n and n 2D entries.
  data.bin's sections: short[], int[], int[][], int[][][], short[][], short[][][]; levels.bin: short[].
- fonts/<id>.png: glyph-block font sheets; images/<id>.png: one solid shape per frame or tile.
- sounds/<fileId>.bin: short WAV tones, as the sound table names them.

Run from the project's root: python3 tools/game-data.py
"""
import io, math, os, struct, wave, zlib

ASSETS = os.path.join("src", "main", "game", "assets")

# Internal resolutions and the scale from the 240x400 logical screen: the tables come in these
# three sets (ResourceManager.selectAssetSet). Index r below is the position in this list.
RESOLUTIONS = [(480, 800), (288, 480), (192, 320)]

STRING_COUNT = 338
STRINGS = {
    92: "Well done!", 93: "Tap to continue",
    270: "Play", 271: "Resume", 272: "Restart", 273: "Exit", 274: "Back", 275: "Main menu",
    276: "Clear", 277: "Titles", 288: "High scores", 289: "New high score", 294: "Clear the high scores?",
    305: "Yes", 306: "No",
    331: "Unknown text alignment", 332: "Invalid text anchor", 333: "Cannot load image",
    334: "Sprite drawing cannot be switched", 336: "Invalid menu item layout",
    337: "The high score record is damaged",
    # the titles screen's lines (BasicCanvas.STRING_TITLES_FIRST..LAST)
    278: "LorlaTro", 279: "", 280: "A game on the LorlaTro engine", 281: "",
    282: "Thank you for playing!",
}

# Fonts: GraphicFont builds 69; all use the same glyph-block sheet of their resolution.
FONT_COUNT = 69
GLYPHS = [chr(c) for c in range(33, 127)]  # printable ASCII; ' ' and '\t' take the font's space/tab
SHEET_COLUMNS = 16
# Logical metrics (240x400 units): every glyph cell is LOGICAL_ADVANCE wide, the pen advance, so that
# TextUtils' logical widths scale to whole pixels at every resolution (x2, x1.2, x0.8).
LOGICAL_ADVANCE = 5
# per resolution: glyph cell width (= advance), the solid block's width in it, height, sheet size
FONT_METRICS = [(10, 8, 24, (256, 256)), (6, 5, 14, (128, 128)), (4, 3, 10, (128, 64))]
FONT_IMAGE_IDS = [0, 1, 2]
GLYPH_COLOUR = (0xFF, 0xFA, 0xFA, 0xFF)  # GraphicFont.menuColor, readable on the dark menus

# Sprites (logical sizes, multiples of 5 so that every resolution has whole pixels):
# type 0, a 20x20 box with a 2-frame blinking animation 0; type 1, a 40x20 bar with animation 0.
SPRITES = [(0, 20, 20), (1, 40, 20)]
BOX_IMAGE_IDS = [10, 11, 12]
BAR_IMAGE_IDS = [13, 14, 15]
TILE_IMAGE_IDS = [16, 17, 18]
BOX_COLOURS = [(0xE0, 0x30, 0x30, 0xFF), (0xF0, 0xA0, 0x20, 0xFF)]  # frame 0 red, frame 1 orange
BAR_COLOUR = (0x30, 0x60, 0xE0, 0xFF)
TILE_COLOURS = [(0x30, 0xA0, 0x40, 0xFF), (0x80, 0x80, 0x80, 0xFF)]  # tile 1 green, tile 2 grey
ANIMATION_RATE = 200  # ms per frame

# Rooms: 12x20 cells of 20x20 logical units. 0 the first level (a grey floor under a green row),
# 1 the loading room (empty), 2 the in-game menu's background (all green).
ROOM_COLUMNS, ROOM_ROWS, TILE_LOGICAL = 12, 20, 20
MENU_BACKGROUND_ROOM = 2


def room_cells(room):
    cells = [[0] * ROOM_COLUMNS for _ in range(ROOM_ROWS)]
    if room == 0:
        cells[ROOM_ROWS - 2] = [1] * ROOM_COLUMNS
        cells[ROOM_ROWS - 1] = [2] * ROOM_COLUMNS
    elif room == 2:
        cells = [[1] * ROOM_COLUMNS for _ in range(ROOM_ROWS)]
    return cells


# Sounds: [type, fileId, 0, 0, length in ms / 2] (ResourceManager: SOUND_TYPE, SOUND_FILE_ID,
# SOUND_PIXEL_SIZE); type 2 would be MIDI. 0 an effect beep, 1 a music tone.
SOUNDS = [(1, 0, 0, 0, 100, 880), (1, 1, 0, 0, 500, 440)]  # last value: tone in Hz


def scale(logical, r):
    return logical * RESOLUTIONS[r][0] // 240


def uv(pixels, size):
    """Texture coordinates are in 1/512 of the texture."""
    return pixels * 512 // size


# ---- writers -----------------------------------------------------------------------------------

def png(path, width, height, rects):
    """RGBA PNG, transparent but for the given solid (x, y, w, h, colour) rectangles."""
    rows = [bytearray(width * 4) for _ in range(height)]
    for x, y, w, h, colour in rects:
        for yy in range(y, y + h):
            for xx in range(x, x + w):
                rows[yy][xx * 4:xx * 4 + 4] = bytes(colour)
    raw = b"".join(b"\0" + bytes(row) for row in rows)

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    data = (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))
    write(path, data)


def wav(path, millis, hertz):
    """8 kHz 8-bit mono PCM tone."""
    rate = 8000
    frames = bytes(int(128 + 40 * math.sin(2 * math.pi * hertz * i / rate)) for i in range(rate * millis // 1000))
    out = io.BytesIO()
    with wave.open(out, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(1)
        w.setframerate(rate)
        w.writeframes(frames)
    write(path, out.getvalue())


def write(path, data):
    path = os.path.join(ASSETS, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


class Table:
    def __init__(self):
        self.out = io.BytesIO()

    def short(self, v):
        self.out.write(struct.pack(">h", v))

    def array(self, values, fmt):
        self.short(len(values))
        self.out.write(struct.pack(">%d%s" % (len(values), fmt), *values))

    def nested(self, values, depth, fmt):
        if depth == 1:
            self.array(values, fmt)
        else:
            self.short(len(values))
            for v in values:
                self.nested(v, depth - 1, fmt)

    def section(self, entries, depth, fmt):
        """A short count, then the entries (depth 1 = short[]/int[] entries)."""
        self.short(len(entries))
        for e in entries:
            self.nested(e, depth, fmt)


def slots(count, filled):
    """A section's entries: the given indices filled, the rest empty."""
    return [filled.get(i, []) for i in range(count)]


# ---- the tables --------------------------------------------------------------------------------

def strings_bin():
    body = io.BytesIO()
    body.write(struct.pack(">h", STRING_COUNT))
    body.write(struct.pack(">h", 5) + b"UTF-8")
    for i in range(STRING_COUNT):
        s = STRINGS.get(i, "Text %d" % i).encode("utf-8")
        body.write(struct.pack(">h", len(s)) + s)
    header = struct.pack(">qqbq", 0, 0, 0, 0)  # seedD, seedA, shift, seed: no mask
    write("data/strings.bin", header + body.getvalue())


def fonts(int2d, int3d):
    for r in range(3):
        space, block, h, (sw, sh) = FONT_METRICS[r]
        letters, rects = [], []
        for i, c in enumerate(GLYPHS):
            x, y = (i % SHEET_COLUMNS) * space, (i // SHEET_COLUMNS) * h
            rects.append((x, y, block, h, GLYPH_COLOUR))
            # [letter, position, width, offset, space, height, u1, v1, u2, v2]: the quad is the
            # whole cell, so a glyph measures its advance as the logical letters do
            letters.append([ord(c), x, space, 0, space, h, uv(x, sw), uv(y, sh), uv(x + space, sw), uv(y + h, sh)])
        # [char, offset, width, space] in logical units (TextUtils); ' ' and '\t' measure as the
        # font's space and tab (GraphicFont.spaceWidth) do
        logical = [[ord(c), 0, LOGICAL_ADVANCE, LOGICAL_ADVANCE] for c in GLYPHS]
        logical += [[ord(" "), 0, LOGICAL_ADVANCE, LOGICAL_ADVANCE], [ord("\t"), 0, 4 * LOGICAL_ADVANCE, 4 * LOGICAL_ADVANCE]]
        png("fonts/%d.png" % FONT_IMAGE_IDS[r], sw, sh, rects)
        # [imageId, space, tab, height] per font
        int2d[51 + r] = [[FONT_IMAGE_IDS[r], space, 4 * space, h]] * FONT_COUNT
        int3d[2 * r] = [logical] * FONT_COUNT
        int3d[2 * r + 1] = [letters] * FONT_COUNT


def sprites(int2d, short2d, short3d):
    short2d[6] = [list(s) for s in SPRITES]  # [id, logical width, logical height]
    for r in range(3):
        box, bar_w = scale(20, r), scale(40, r)
        iw, ih = [(128, 64), (64, 32), (32, 16)][r]
        png("images/%d.png" % BOX_IMAGE_IDS[r], iw, ih,
            [(f * box, 0, box, box, BOX_COLOURS[f]) for f in range(2)])
        png("images/%d.png" % BAR_IMAGE_IDS[r], iw, ih, [(0, 0, bar_w, box, BAR_COLOUR)])
        # sub-sprites: [imageId, frame width, frame height, ref x, ref y, rel x, rel y]
        short2d[1 + 2 * r] = [[BOX_IMAGE_IDS[r], box, box, 0, 0, 0, 0],
                              [BAR_IMAGE_IDS[r], bar_w, box, 0, 0, 0, 0]]
        int2d[54 + 2 * r] = [[0, 1], [0]]  # frame sequences
        short3d[r] = [[[uv(f * box, iw), 0, uv((f + 1) * box, iw), uv(box, ih)] for f in range(2)],
                      [[0, 0, uv(bar_w, iw), uv(box, ih)]]]
        # animations: [animation id << 16 | sprite type, rate, frames]; their sub-sprites
        int2d[55 + 2 * r] = [[(0 << 16) | 0, ANIMATION_RATE, 2], [(0 << 16) | 1, ANIMATION_RATE, 1]]
        short2d[2 * r] = [[0], [1]]


def rooms(int2d, int3d, short3d):
    for r in range(3):
        tile = scale(TILE_LOGICAL, r)
        iw, ih = [(128, 64), (64, 32), (32, 16)][r]
        png("images/%d.png" % TILE_IMAGE_IDS[r], iw, ih,
            [(t * tile, 0, tile, tile, TILE_COLOURS[t]) for t in range(2)])
        # [rows, columns, tile w, tile h, tile sets, sub-tile w, sub-tile h, sub-tiles per tile,
        #  static, has empty]: the level's background scrolls with the world, the others stay
        int2d[[62, 65, 68][r]] = [
            [ROOM_ROWS, ROOM_COLUMNS, tile, tile, 1, tile, tile, 1, 0 if room == 0 else 1, 1] for room in range(3)]
        int2d[[60, 63, 66][r]] = [[0, 0] for _ in range(3)]  # sub-tile -> the room's tile set
        int2d[[61, 64, 67][r]] = [[0, 2, TILE_IMAGE_IDS[r]] for _ in range(3)]  # start, count, image
        short3d[3 + r] = [[[uv(t * tile, iw), 0, uv((t + 1) * tile, iw), uv(tile, ih)] for t in range(2)]
                          for _ in range(3)]
        int3d[6 + r] = [room_cells(room) for room in range(3)]
    int2d[69] = [[w, h, MENU_BACKGROUND_ROOM] for w, h in RESOLUTIONS]


def sounds(int2d):
    int2d[70] = [list(s[:5]) for s in SOUNDS]
    for s in SOUNDS:
        wav("sounds/%d.bin" % s[1], s[4] * 2, s[5])


def main():
    strings_bin()
    int2d, int3d, short2d, short3d = {}, {}, {}, {}
    int2d[48] = []  # badge -> [title, locked, unlocked] string ids: the game names no badges
    fonts(int2d, int3d)
    sprites(int2d, short2d, short3d)
    rooms(int2d, int3d, short3d)
    sounds(int2d)
    data = Table()
    data.section([], 1, "h")                      # short[]
    data.section([], 1, "i")                      # int[]
    data.section(slots(71, int2d), 2, "i")        # int[][]
    data.section(slots(9, int3d), 3, "i")         # int[][][]
    data.section(slots(7, short2d), 2, "h")       # short[][]
    data.section(slots(6, short3d), 3, "h")       # short[][][]
    write("data/data.bin", data.out.getvalue())
    levels = Table()
    levels.section([], 1, "h")                    # short[]: nothing in the game reads levels
    write("data/levels.bin", levels.out.getvalue())


if __name__ == "__main__":
    main()
