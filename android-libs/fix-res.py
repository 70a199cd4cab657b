"""Rewrites library resource XML written for AAPT2 into what Debian's aapt v1 accepts."""
import pathlib, re, sys

ATTR = re.compile(r'<attr\b[^>]*?(/>|>.*?</attr>)', re.S)
STYLEABLE = re.compile(r'(<declare-styleable\b[^>]*>)(.*?)(</declare-styleable>)', re.S)


def fix_styleable(match):
    seen = set()

    def attr(m):
        text = m.group(0)
        name = re.search(r'name="([^"]+)"', text).group(1)
        if name in seen:
            return ''
        seen.add(name)
        if name.startswith('android:'):
            text = re.sub(r'\s+format="[^"]*"', '', text)
        return text

    return match.group(1) + ATTR.sub(attr, match.group(2)) + match.group(3)


for path in pathlib.Path(sys.argv[1]).glob('*/res/**/*.xml'):
    text = path.read_text(encoding='utf-8')
    if path.parent.name.startswith('values'):
        new = re.sub(r'<id\s+name=', '<item type="id" name=', text)
        new = STYLEABLE.sub(fix_styleable, new)
    else:
        new = text.replace('"@id/', '"@+id/')
    if new != text:
        path.write_text(new, encoding='utf-8')
