#!/usr/bin/env python3
"""Stand-in for the iCODE file and compile server (its yml_*.cgi scripts), not the real server.

Run: python3 stubs/cgi_server.py PORT FOLDER
and start the program with CGI_PATH=http://localhost:PORT/cgi-bin and USER_ID=<name>.
Each folder in FOLDER is a user's files; other user ids are refused. Answers each
POST .../yml_<script>.cgi in the YAML the program reads. Compiles C with the
project's own toolchains: Code/Makefile (avr-gcc) for AVR_GCC, the PIC compiler
stand-in in stubs/pic for PIC_L.
"""
import os, re, shutil, subprocess, sys, tempfile, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ROOT = os.path.abspath(sys.argv[2])
PROJECT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
PICL = os.path.join(PROJECT, 'stubs', 'pic', 'C:\\PICCLITE\\bin\\picl.exe')
chips = {}  # chip named at a user's initialize


def quote(s):
    s = str(s).replace('\\', '\\\\').replace('"', '\\"').replace('\n', '\\n').replace('\t', '\\t')
    return '"%s"' % s.replace('\r', '')


def dump(value, indent=''):
    """YAML block form: strings quoted, ints bare, lists indented under their key."""
    lines = []
    for key, v in value.items():
        if isinstance(v, dict):
            lines.append('%s%s:' % (indent, key))
            lines += dump(v, indent + '  ')
        elif isinstance(v, list) and v:
            lines.append('%s%s:' % (indent, key))
            for item in v:
                sub = dump(item, indent + '    ')
                lines += [indent + '  - ' + sub[0].lstrip()] + sub[1:]
        elif isinstance(v, list):
            lines.append('%s%s: []' % (indent, key))
        else:
            lines.append('%s%s: %s' % (indent, key, v if isinstance(v, int) else quote(v)))
    return lines


def info(user, real):
    rel = '/' if real == user else '/' + os.path.relpath(real, user)
    st = os.stat(real)
    return {'name': os.path.basename(rel) or '/', 'path': os.path.dirname(rel), 'size': st.st_size,
            'read': 1, 'write': 1, 'mtime': int(st.st_mtime), 'type': 'd' if os.path.isdir(real) else 'f'}


def compile_file(user, real, chip):
    name = os.path.splitext(os.path.basename(real))[0]
    build = tempfile.mkdtemp()
    try:
        shutil.copy(real, build)
        if chip.startswith('AVR_GCC'):
            cmd = ['make', '-f', os.path.join(PROJECT, 'Code', 'Makefile'), 'PROJECT=' + name]
        elif chip.startswith('PIC_L'):
            cmd = [PICL, '-E', '-16f877', '-ICD', name + '.c']
        else:
            return {'result': 0, 'message': 'Unknown compiler ' + chip, 'command': ''}
        run = subprocess.run(cmd, cwd=build, capture_output=True, text=True, env=dict(os.environ, LC_ALL='C'))
        found = {'e': [], 'w': []}
        for line in (run.stdout + run.stderr).splitlines():
            m = re.match(r'([\w.]+\.[ch]):\s*(\d+):(?:\d+:)?\s*(error|warning)?:?\s*(.*?)\s*(?:\((error|warning)\))?$', line)
            kind = m and (m.group(3) or m.group(5))
            if kind:
                found[kind[0]].append({'file': m.group(1), 'message': m.group(4), 'type': kind[0], 'line': int(m.group(2))})
        reply = {'result': int(run.returncode == 0), 'command': ' '.join(cmd), 'errors': found['e'], 'warnings': found['w']}
        if run.returncode == 0:
            hexfile = os.path.join(os.path.dirname(real), name + '.hex')
            shutil.copy(os.path.join(build, name + '.hex'), hexfile)
            reply['file'] = info(user, hexfile)
        return reply
    finally:
        shutil.rmtree(build)


def inside(user, path):
    """The real path of a path on the server, which can't leave the user's folder."""
    return os.path.join(user, os.path.normpath('/' + path).lstrip('/')).rstrip('/') or user


def answer(script, form):
    uid = form.get('UserId', '')
    user = os.path.join(ROOT, uid)
    if not uid or '/' in uid or not os.path.isdir(user):
        return {'result': 0, 'message': 'Unknown user ' + uid}
    real = inside(user, form.get('File', '/'))
    if script == 'initialize':
        chips[uid] = form.get('Chip', chips.get(uid, ''))
        return {'result': 1, 'message': 'Welcome, ' + uid}
    if script in ('makedir', 'savefile') and not os.path.isdir(os.path.dirname(real)) and not form.get('Recursive'):
        return {'result': 0, 'message': 'No folder ' + os.path.dirname(form['File'])}
    if script == 'makedir':
        os.makedirs(real, exist_ok=True)
    elif script == 'savefile':
        with open(real, 'w') as out:
            out.write(form.get('FileData', ''))
    elif not os.path.exists(real):
        return {'result': 0, 'message': 'No such file ' + form.get('File', '')}
    elif script == 'listfiles':
        return {'result': 1, 'files': [info(user, os.path.join(real, n)) for n in sorted(os.listdir(real))]}
    elif script == 'loadfile':
        with open(real) as f:
            return {'result': 1, 'file': info(user, real), 'data': f.read(), 'encoding': 'ascii'}
    elif script == 'deletefile':
        (os.rmdir if os.path.isdir(real) else os.remove)(real)
        return {'result': 1, 'message': 'Deleted'}
    elif script == 'movefile':
        target = inside(user, form['NewName'])
        os.rename(real, target)
        real = target
    elif script == 'compilefile':
        return compile_file(user, real, form.get('Chip') or chips.get(uid, ''))
    elif script != 'validatefile':
        return {'result': 0, 'message': 'Unknown script ' + script}
    return {'result': 1, 'file': info(user, real)}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length', 0))).decode()
        form = dict(urllib.parse.parse_qsl(body, keep_blank_values=True))
        script = re.sub(r'.*/yml_(\w+)\.cgi$', r'\1', self.path)
        try:
            reply = answer(script, form)
        except OSError as e:
            reply = {'result': 0, 'message': str(e)}
        data = ('\n'.join(dump(reply)) + '\n').encode()
        self.send_response(200)
        self.send_header('Content-Type', 'text/plain')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)


ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Handler).serve_forever()
