#!/usr/bin/env python3
"""Build step (run by build/resources.sh before aapt): makes res/raw/reference.gzip, the reference
database the app bundles (a gzipped SQLite file), from the readable rows of src/main/reference/reference.txt.

The text file: blank lines and lines starting with '#' are skipped. 'table Name(Column TYPE, ...)' starts a
table: each following line is one row, its fields separated by '|' and trimmed; a line 'columns A | B' names
the columns the rows after it give (the others are empty, or 0 for a number). 'entities Name' starts a
table of stored entities (UniqueId, SearchString, Dirty, DtCached, DtLastActivity, Data): each row is
'SearchString | <Name UniqueId="..." .../>', and Data is stored as the app reads it, Base64 of the element
in the app's binary XML form (XmlTag.writeTag); 'entities Name(A, B)' adds columns A and B holding the
element's attributes of those names (for queries by a field, such as CodeRelation's ChildCode). READCODELOOKUP (the code search's words) is made from
each ReadCode description: one row per word of two or more letters or digits, in capitals.
"""
import base64
import gzip
import os
import re
import sqlite3
import struct
import sys
import tempfile
import xml.etree.ElementTree as ET

ENTITY_COLUMNS = ('UniqueId TEXT COLLATE NOCASE, SearchString TEXT COLLATE NOCASE, Dirty INTEGER, '
                  'DtCached INTEGER, DtLastActivity INTEGER, Data TEXT COLLATE NOCASE')


def utf(text):
    data = text.encode('utf-8')
    return struct.pack('>H', len(data)) + data


def tag_bytes(element):
    """One element as XmlTag.writeTagBody writes it: flags (1 text, 2 children, 4 attributes), name, parts."""
    text = (element.text or '').strip()
    children = list(element)
    flags = (1 if text else 0) | (2 if children else 0) | (4 if element.attrib else 0)
    out = bytes([flags]) + utf(element.tag)
    if text:
        data = text.encode('utf-8')
        out += struct.pack('>i', len(data)) + data
    if element.attrib:
        out += struct.pack('>i', len(element.attrib))
        for key, value in element.attrib.items():
            out += utf(key) + utf(value)
    if children:
        out += struct.pack('>i', len(children)) + b''.join(tag_bytes(child) for child in children)
    return out


def value(field, column_type):
    if 'INTEGER' in column_type:
        return int(field) if field else 0
    if 'REAL' in column_type:
        return float(field) if field else 0.0
    return field


def build(source, target):
    db = sqlite3.connect(':memory:')
    table, types, given, extra, readcodes = None, None, None, [], []
    with open(source, encoding='utf-8') as lines:
        for number, line in enumerate(lines, 1):
            line = line.strip()
            if not line or line.startswith('#'):
                continue
            header = re.match(r'table (\w+)\((.*)\)$', line)
            if header:
                table = header.group(1)
                types = [column.strip() for column in header.group(2).split(',')]
                given = [column.split()[0] for column in types]
                db.execute('CREATE TABLE %s(%s)' % (table, ', '.join(types)))
                continue
            header = re.match(r'entities (\w+)(?:\((.*)\))?$', line)
            if header:
                table, types = header.group(1), None
                extra = [field.strip() for field in (header.group(2) or '').split(',') if field.strip()]
                db.execute('CREATE TABLE %s(%s)' % (table, ''.join([ENTITY_COLUMNS] + [', %s TEXT COLLATE NOCASE' % f for f in extra])))
                continue
            if line.startswith('columns '):
                given = [column.strip() for column in line[8:].split('|')]
                continue
            if table is None:
                sys.exit('%s:%d: a row before any table' % (source, number))
            if types is None:
                search, _, element = line.partition('|')
                parsed = ET.fromstring(element.strip())
                data = base64.b64encode(struct.pack('>i', 1) + tag_bytes(parsed)).decode('ascii')
                row = [parsed.get('UniqueId', ''), search.strip(), 0, 0, 0, data] + [parsed.get(f, '') for f in extra]
            else:
                fields = [field.strip() for field in line.split('|')]
                if len(fields) != len(given):
                    sys.exit('%s:%d: %d fields, %d columns given' % (source, number, len(fields), len(given)))
                named = dict(zip(given, fields))
                row = [value(named.get(column.split()[0], ''), column) for column in types]
                if table == 'ReadCode':
                    readcodes.append((row[0], row[1]))
            db.execute('INSERT INTO %s VALUES (%s)' % (table, ','.join('?' * len(row))), row)
    db.execute('CREATE TABLE READCODELOOKUP(Lookup TEXT COLLATE NOCASE, Code TEXT COLLATE NOCASE, Frequency INTEGER)')
    for code, description in readcodes:
        words = dict.fromkeys(w for w in re.findall(r'[A-Za-z0-9]+', description.upper()) if len(w) > 1)
        db.executemany('INSERT INTO READCODELOOKUP VALUES (?, ?, 1)', [(word, code) for word in words])
    db.commit()
    with tempfile.TemporaryDirectory() as folder:
        path = os.path.join(folder, 'reference.db')
        disk = sqlite3.connect(path)
        db.backup(disk)
        disk.close()
        with open(path, 'rb') as raw, open(target, 'wb') as out:
            out.write(gzip.compress(raw.read(), mtime=0))


if __name__ == '__main__':
    build(sys.argv[1], sys.argv[2])
