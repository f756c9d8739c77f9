"""String tables 80-84 (GameApp.loadStrings): int32 LE count N, then N+1 zero-terminated
Latin-1 strings with ids 0..N; getString(i) is null for i > N. Sources: strings/<lang>.txt,
one `id<TAB>text` line per string; `#` starts a comment line; in the text `\\n` is a line
break (byte 10), `\\\\` a backslash, and `\\t` a visible space (byte 31); `~` is the
currency sign. Ids a language file lacks are taken from en.txt; ids nobody defines are
empty strings."""
import os
import struct

LANGS = [("en", 80), ("fr", 81), ("it", 82), ("de", 83), ("es", 84)]


def parse_file(path):
    table = {}
    with open(path, encoding="utf-8") as f:
        for n, line in enumerate(f, 1):
            line = line.rstrip("\n").rstrip("\r")
            if not line.strip() or line.lstrip().startswith("#"):
                continue
            if "\t" not in line:
                raise ValueError("%s:%d: expected id<TAB>text" % (path, n))
            key, text = line.split("\t", 1)
            try:
                i = int(key.strip())
            except ValueError:
                raise ValueError("%s:%d: bad id %r" % (path, n, key))
            if i < 0:
                raise ValueError("%s:%d: negative id" % (path, n))
            if i in table:
                raise ValueError("%s:%d: id %d defined twice" % (path, n, i))
            table[i] = (unescape(text, path, n), n)
    return table


def unescape(text, path, n):
    out = []
    i = 0
    while i < len(text):
        ch = text[i]
        if ch == "\\" and i + 1 < len(text):
            nxt = text[i + 1]
            if nxt == "n":
                out.append("\n")
            elif nxt == "t":
                out.append("\x1f")
            elif nxt == "\\":
                out.append("\\")
            else:
                raise ValueError("%s:%d: unknown escape \\%s" % (path, n, nxt))
            i += 2
            continue
        out.append(ch)
        i += 1
    s = "".join(out)
    try:
        s.encode("latin-1")
    except UnicodeEncodeError as e:
        raise ValueError("%s:%d: not Latin-1: %r" % (path, n, s[e.start:e.end]))
    if "\x00" in s:
        raise ValueError("%s:%d: NUL in text" % (path, n))
    return s


def load_all(folder):
    tables = {}
    for lang, _ in LANGS:
        tables[lang] = parse_file(os.path.join(folder, lang + ".txt"))
    en = tables["en"]
    for lang, t in tables.items():
        extra = sorted(set(t) - set(en))
        if extra:
            raise ValueError("strings/%s.txt has ids en.txt lacks: %s" % (lang, extra))
    return tables


def build(table, en, count):
    """Bytes of one table with ids 0..count (missing ids from English, else empty)."""
    out = bytearray(struct.pack("<i", count))
    for i in range(count + 1):
        if i in table:
            s = table[i][0]
        elif i in en:
            s = en[i][0]
        else:
            s = ""
        out += s.encode("latin-1") + b"\x00"
    return bytes(out)


def parse(buf):
    """GameApp.loadStrings on the padded buffer; returns the list of byte strings."""
    count = struct.unpack_from("<i", buf, 0)[0]
    strings = []
    i = 4
    for _ in range(count + 1):
        e = i
        while e < len(buf) and buf[e] != 0:
            e += 1
        if e >= len(buf):
            raise ValueError("string %d runs past the end of the buffer" % len(strings))
        strings.append(bytes(buf[i:e]))
        i = e + 1
    return strings
