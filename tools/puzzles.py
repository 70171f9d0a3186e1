#!/usr/bin/env python3
"""Writes src/main/assets/puzzle.dat (40 puzzle levels, Levels.loadLevels layout) and
src/main/java/.../Golovo.java (the solution of each level) from seeded random play-throughs.
Mirrors the puzzle rules of Match3Board: a swap must make a line of 3+, all lines go at once,
items fall, no refill; steel (kind 7) never matches, chained items cannot be swapped.
Crystals sit only on items the recorded play-through destroys, the last of them on its last move;
BoardTest checks every solution against the Java board.  Usage: python3 tools/puzzles.py"""
import os, random, struct

# moves per level; levels 10,11,14,15,20,22,24-27,30 match Game.startGame's overrides
MOVES = [2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 6, 7, 5, 6, 6, 6, 6, 7, 7, 7,
         7, 8, 9, 8, 5, 10, 8, 10, 9, 9, 10, 9, 10, 10, 10, 11, 11, 11, 12, 12]
TOUCH20 = 4          # level 20's second list (Golovo.xodi[40])
STEEL = 7

def lines(g):
    m = set()
    for d in range(2):
        for a in range(8):
            b = 0
            while b < 8:
                k = kind(g, a, b, d); e = b
                while e + 1 < 8 and kind(g, a, e + 1, d) == k: e += 1
                if k >= 0 and e - b >= 2:
                    m |= {(a, i) if d == 0 else (i, a) for i in range(b, e + 1)}
                b = e + 1
    return m

def kind(g, a, b, d):
    it = g[a][b] if d == 0 else g[b][a]
    return -1 if it is None or it[0] == STEEL else it[0]

def resolve(g):
    gone = set()
    while True:
        m = lines(g)
        if not m: return gone
        for r, c in m: gone.add(g[r][c][1]); g[r][c] = None
        for c in range(8):
            col = [g[r][c] for r in range(8) if g[r][c] is not None]
            for r in range(8): g[r][c] = None
            for i, it in enumerate(reversed(col)): g[7 - i][c] = it

def movable(it): return it is not None and it[0] != STEEL and not it[2]

def valid_moves(g):
    out = []
    for r in range(8):
        for c in range(8):
            for rr, cc in ((r, c + 1), (r + 1, c)):
                if rr < 8 and cc < 8 and movable(g[r][c]) and movable(g[rr][cc]):
                    swap(g, r, c, rr, cc); ok = bool(lines(g)); swap(g, r, c, rr, cc)
                    if ok: out.append((r, c, rr, cc))
    return out

def swap(g, r, c, rr, cc): g[r][c], g[rr][cc] = g[rr][cc], g[r][c]

def layout(rnd, lvl):
    nk = 4 if lvl < 12 else 5 if lvl < 28 else 6
    kinds = rnd.sample(range(7), nk)
    hmin = 3 if lvl < 8 else 4 if lvl < 20 else 5
    g = [[None] * 8 for _ in range(8)]
    n = 0
    for c in range(8):
        for r in range(8 - rnd.randint(hmin, 8), 8):
            for _ in range(20):
                g[r][c] = (rnd.choice(kinds), n, False)
                if not lines(g): break
            else: return None
            n += 1
    cells = [(r, c) for r in range(8) for c in range(8) if g[r][c] is not None]
    for r, c in rnd.sample(cells, (lvl >= 16) * rnd.randint(1, 3)):
        g[r][c] = (STEEL, g[r][c][1], False)
    for r, c in rnd.sample(cells, (lvl >= 24) * rnd.randint(1, 3)):
        if g[r][c][0] != STEEL: g[r][c] = (g[r][c][0], g[r][c][1], True)
    return g if not lines(g) else None

def play(rnd, g, n):
    g = [row[:] for row in g]; steps, died = [], {}
    for s in range(n):
        ms = valid_moves(g)
        if not ms: return None
        r, c, rr, cc = rnd.choice(ms)
        if rnd.random() < .5: r, c, rr, cc = rr, cc, r, c
        swap(g, r, c, rr, cc)
        for i in resolve(g): died[i] = s
        d = {(0, 1): 0, (0, -1): 1, (1, 0): 2, (-1, 0): 3}[(rr - r, cc - c)]
        steps.append((c, r, d))
    return steps, died

def make(lvl):
    for seed in range(100000):
        rnd = random.Random(lvl * 100000 + seed)
        g = layout(rnd, lvl)
        if g is None: continue
        runs = [play(rnd, g, MOVES[lvl])] + ([play(rnd, g, TOUCH20)] if lvl == 20 else [])
        if None in runs: continue
        steel = {it[1] for row in g for it in row if it and it[0] == STEEL}
        common = set.intersection(*(set(d) for _, d in runs)) - steel
        want = min(3 + lvl // 6, 9)
        for _ in range(50):
            if len(common) < want: break
            crys = set(rnd.sample(sorted(common), want))
            if all(max(d[i] for i in crys) == len(s) - 1 for s, d in runs):
                return g, crys, [s for s, _ in runs]
    raise SystemExit("no puzzle for level %d" % lvl)

def arr(b): return struct.pack("<H", len(b)) + bytes(b)

def main():
    root = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..")
    rows, arrays, sols = b"", b"", [None] * 41
    for lvl in range(40):
        g, crys, runs = make(lvl)
        lay = bytes(255 if it is None else (it[0] << 1 | (it[1] in crys)) | (it[2] << 4)
                    for row in g for it in row)
        gems = len(crys) + (1 if lvl == 26 else 0)   # Levels.loadLevels takes one off level 26
        rows += struct.pack("<BBBBBhBBhhhbbbb", gems, 0, 3, 2, 0, 0, 4, 0, 0, 0, 0, -1, 0, MOVES[lvl], lvl)
        arrays += arr(lay) + arr(b"")
        sols[lvl] = runs[0]
        if lvl == 20: sols[40] = runs[1]
    caps = bytes(53)
    with open(os.path.join(root, "src/main/assets/puzzle.dat"), "wb") as f:
        f.write(bytes([1, 40]) + arr(rows) + arr(arrays) + arr(caps))
    body = ",\n".join("\t\t{" + ", ".join("{%d, %d, %d}" % m for m in s) + "}" for s in sols)
    with open(os.path.join(root, "src/main/java/com/jalrorel/game/montezuma2/Golovo.java"), "w") as f:
        f.write("package com.jalrorel.game.montezuma2;\n\n/**\n"
                " * The solution of each puzzle level, played by the solution demo: xodi[level][move] =\n"
                " * {col, row, dir}, dir 0 +x, 1 -x, 2 +y, 3 -y. Entry 40 is level 20's list for touch screens.\n"
                " * Written by tools/puzzles.py together with assets/puzzle.dat.\n */\n"
                "public interface Golovo {\n\tint[][][] xodi = {\n" + body + "\n\t};\n}\n")

if __name__ == "__main__":
    main()
