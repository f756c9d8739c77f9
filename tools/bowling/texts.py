"""Per-language text blocks. texts/<lang>.txt: `[menu]` (block 13) and `[game]` (block 12)
sections of `key<TAB>text` lines; `#` lines are comments; `\\n` is a line break (byte 13,
which Label.layoutText breaks at). The English file fixes each block's keys and order;
a key another language lacks is taken from English.

Blocks (Bundle.getChild 12/13 and GameScene.setLanguage): with no language
or German the code loads blocks 12/13 themselves, else 41 + 2*i + (id - 12) with i = 0
English, 1 Spanish, 2 French, 3 Italian. Blocks 49/50 (i = 4, unused) share English's."""
import os

from objects import Text

LANGS = ["de", "en", "es", "fr", "it"]
BLOCKS = {"de": (12, 13), "en": (41, 42), "es": (43, 44), "fr": (45, 46), "it": (47, 48)}
ALIASES = {49: 41, 50: 42}
# entries of block 13 the code reads by number (BowlingScreen.updateRightLabel)
FIXED = {"back": 0, "quit_name": 2, "clear": 7}


def parse(path):
    sections = {"menu": [], "game": []}
    current = None
    with open(path, encoding="utf-8") as f:
        for n, line in enumerate(f, 1):
            line = line.rstrip("\r\n")
            if not line.strip() or line.startswith("#"):
                continue
            if line.startswith("[") and line.strip().endswith("]"):
                current = line.strip()[1:-1]
                if current not in sections:
                    raise SystemExit("%s:%d: unknown section %s" % (path, n, current))
                continue
            if current is None or "\t" not in line:
                raise SystemExit("%s:%d: expected key<TAB>text in a [menu] or [game] section" % (path, n))
            key, text = line.split("\t", 1)
            if key in dict(sections[current]):
                raise SystemExit("%s:%d: key %s defined twice" % (path, n, key))
            text = text.replace("\\n", "\r")
            try:
                text.encode("latin-1")
            except UnicodeEncodeError:
                raise SystemExit("%s:%d: text is not Latin-1" % (path, n))
            sections[current].append((key, text))
    return sections


def load(folder):
    """Returns {lang: {"menu": [Text...], "game": [Text...]}} and {section: [keys]}."""
    tables = {lang: parse(os.path.join(folder, lang + ".txt")) for lang in LANGS}
    keys = {s: [k for k, _ in tables["en"][s]] for s in ("menu", "game")}
    for key, index in FIXED.items():
        if keys["menu"].index(key) != index:
            raise SystemExit("texts: menu key %s must be entry %d (the code reads it by number)" % (key, index))
    out = {}
    for lang in LANGS:
        out[lang] = {}
        for s in ("menu", "game"):
            mine = dict(tables[lang][s])
            extra = set(mine) - set(keys[s])
            if extra:
                raise SystemExit("texts/%s.txt: keys English lacks: %s" % (lang, sorted(extra)))
            en = dict(tables["en"][s])
            out[lang][s] = [Text(mine.get(k, en[k])) for k in keys[s]]
    return out, keys
