# The two halves of a Python session; see torbevan.PythonProcessContext.start().
#
# The master runs inside the JVM under Jython 2.1, which sets isEmbedded and pythonContext first.
# It listens on a localhost port, hands Java proxies (torbevan.PythonObjectProxy) to objects that
# live in the client, and sends what the client prints to pythonContext.getOut() and getErr().
# The client is an external Python 3, started as
#     SCRIPT --mode client --host HOST --port PORT
# It keeps the objects and the namespace in which submissions run, and exits when its connection
# closes.
#
# Each message is one line: tab-separated fields, with backslash, tab, newline and carriage
# return escaped. A request names an operation and its arguments. The client answers
# ok + results, or exc + the exception's information lines, its traceback entries and the id of
# the exception; before that it may send out + text or err + text for what is printed meanwhile.
#
# The whole text parses both as Python 2.1 and as Python 3.

import sys

try:
    isEmbedded
except NameError:
    isEmbedded = 0

def escape(s):
    return s.replace('\\', '\\\\').replace('\t', '\\t').replace('\n', '\\n').replace('\r', '\\r')

UNESCAPED = {'t': '\t', 'n': '\n', 'r': '\r'}

def unescape(s):
    parts = s.split('\\')
    result = [parts[0]]
    i = 1
    while i < len(parts):
        if parts[i] == '':
            # Two backslashes in a row leave an empty part between them.
            result.append('\\')
            result.append(parts[i + 1])
            i = i + 2
        else:
            result.append(UNESCAPED[parts[i][0]] + parts[i][1:])
            i = i + 1
    return ''.join(result)

def encode(fields):
    return '\t'.join([escape(field) for field in fields]) + '\n'

def decode(line):
    return [unescape(field) for field in line.split('\t')]


if isEmbedded:
    sys.add_package('java.io')
    sys.add_package('java.lang')
    sys.add_package('java.net')
    sys.add_package('torbevan')
    import thread
    import jarray
    from java.io import BufferedReader, InputStreamReader, OutputStreamWriter, IOException
    from java.lang import String
    from java.net import InetAddress, ServerSocket
    from torbevan import PythonException, PythonObjectProxy

    class Proxy(PythonObjectProxy):
        """Stands for the client's object with the given id."""
        def __init__(self, master, id):
            self.master = master
            self.id = id
        def str_(self):
            return self.master.request(['str', self.id])[0]
        def int_(self):
            return int(self.master.request(['int', self.id])[0])
        def repr(self):
            return self.master.request(['repr', self.id])[0]
        def getitem_(self, key):
            return self.master.requestProxy(['getitem', self.id, key.id])
        def apply_(self, args):
            return self.master.requestProxy(['call', self.id, args.id])
        def getattr_(self, name):
            return self.master.requestProxy(['getattr', self.id, name])
        def dir_(self):
            return self.master.requestProxy(['dir', self.id])
        def len_(self):
            return int(self.master.request(['len', self.id])[0])
        def castToTuple(self):
            ids = self.master.request(['tuple', self.id])
            return jarray.array([Proxy(self.master, id) for id in ids], PythonObjectProxy)

    class Master:
        def __init__(self, server):
            self.server = server
            # One exchange with the client at a time.
            self.lock = thread.allocate_lock()

        def getPort(self):
            return self.server.getLocalPort()

        def waitForClient(self):
            self.socket = self.server.accept()
            self.reader = BufferedReader(InputStreamReader(self.socket.getInputStream(), 'UTF-8'))
            self.writer = OutputStreamWriter(self.socket.getOutputStream(), 'UTF-8')

        def request(self, fields):
            self.lock.acquire()
            try:
                return self.exchange(fields)
            finally:
                self.lock.release()

        def requestProxy(self, fields):
            return Proxy(self, self.request(fields)[0])

        def exchange(self, fields):
            """Sends a request and returns the fields of its answer; what the client prints
            before it goes to the context's streams."""
            try:
                self.writer.write(encode(fields))
                self.writer.flush()
            except IOException:
                raise self.ended()
            while 1:
                try:
                    line = self.reader.readLine()
                except IOException:
                    line = None
                if line is None:
                    raise self.ended()
                reply = decode(line)
                if reply[0] == 'ok':
                    return reply[1:]
                elif reply[0] == 'exc':
                    raise self.exception(reply[1:])
                elif reply[0] == 'out':
                    self.write(pythonContext.getOut(), reply[1])
                else:
                    self.write(pythonContext.getErr(), reply[1])

        def write(self, stream, text):
            stream.write(String(text).getBytes('UTF-8'))
            stream.flush()

        def exception(self, fields):
            count = int(fields[0])
            information = tuple(fields[1:count + 1])
            fields = fields[count + 1:]
            entries = []
            for i in range(int(fields[0])):
                entry = fields[3 * i + 1:3 * i + 4]
                entries.append((entry[0], int(entry[1]), entry[2]))
            return PythonException((information, tuple(entries), Proxy(self, fields[-1])))

        def ended(self):
            return PythonException((('The Python process has ended',), (), None))

        def compile(self, source, filename, kind):
            return self.requestProxy(['compile', source, filename, kind])

        def getNamespace(self):
            """(globals, locals) of the submissions: both are the one namespace."""
            ids = self.request(['namespace'])
            return (Proxy(self, ids[0]), Proxy(self, ids[1]))

        def getCompletions(self, text):
            # A running submission holds the client, and the caller must not wait for it.
            if not self.lock.acquire(0):
                return ('', [])
            try:
                reply = self.exchange(['complete', text])
            finally:
                self.lock.release()
            return (reply[0], reply[1:])

        def shutdown(self):
            self.socket.close()
            self.server.close()

    socketServer = ServerSocket(0, 1, InetAddress.getByName('localhost'))
    master = Master(socketServer)

    def makeProxy(value):
        return master.requestProxy(['make', repr(value)])


class Writer:
    """The client's stdout or stderr: what is written goes to the master as it is written."""
    def __init__(self, client, kind):
        self.client = client
        self.kind = kind
    def write(self, text):
        self.client.send([self.kind, text])
        return len(text)
    def flush(self):
        pass

class Runner:
    """Calling it runs the compiled code in the client's namespace."""
    def __init__(self, code, namespace):
        self.code = code
        self.namespace = namespace
    def __call__(self):
        exec(self.code, self.namespace)

class Client:
    def __init__(self, reader, writer):
        import builtins
        import threading
        self.reader = reader
        self.writer = writer
        self.lock = threading.Lock()
        self.objects = {}
        self.namespace = {'__name__': '__main__', '__builtins__': builtins}

    def send(self, fields):
        self.lock.acquire()
        try:
            self.writer.write(encode(fields))
            self.writer.flush()
        finally:
            self.lock.release()

    def keep(self, value):
        id = str(len(self.objects))
        self.objects[id] = value
        return id

    def serve(self):
        sys.stdout = Writer(self, 'out')
        sys.stderr = Writer(self, 'err')
        while 1:
            line = self.reader.readline()
            if not line:
                return
            fields = decode(line[:-1])
            try:
                reply = getattr(self, 'op_' + fields[0])(*fields[1:])
            except:
                self.sendException(sys.exc_info())
            else:
                self.send(['ok'] + reply)

    def sendException(self, info):
        import traceback
        text = ''.join(traceback.format_exception_only(info[0], info[1]))
        information = text.rstrip('\n').split('\n')
        entries = []
        for entry in traceback.extract_tb(info[2]):
            # Frames of this script are left out: the traceback is that of the submitted code.
            if entry[0] != __file__:
                entries = entries + [entry[0], str(entry[1]), entry[2]]
        self.send(['exc', str(len(information))] + information + [str(int(len(entries) / 3))] +
                  entries + [self.keep(info[1])])

    def op_make(self, literal):
        import ast
        return [self.keep(ast.literal_eval(literal))]

    def op_compile(self, source, filename, kind):
        return [self.keep(Runner(compile(source, filename, kind), self.namespace))]

    def op_str(self, id):
        return [str(self.objects[id])]

    def op_repr(self, id):
        return [repr(self.objects[id])]

    def op_int(self, id):
        return [str(int(self.objects[id]))]

    def op_len(self, id):
        return [str(len(self.objects[id]))]

    def op_getitem(self, id, key):
        return [self.keep(self.objects[id][self.objects[key]])]

    def op_call(self, id, args):
        return [self.keep(self.objects[id](*self.objects[args]))]

    def op_getattr(self, id, name):
        return [self.keep(getattr(self.objects[id], name))]

    def op_dir(self, id):
        return [self.keep(dir(self.objects[id]))]

    def op_tuple(self, id):
        return [self.keep(item) for item in tuple(self.objects[id])]

    def op_namespace(self):
        return [self.keep(self.namespace), self.keep(self.namespace)]

    def op_complete(self, text):
        """The last name or dotted name at the end of text, and the names that complete its last
        part, from the namespace and the builtins or from the attributes of what it is in."""
        import builtins
        start = len(text)
        while start > 0 and (text[start - 1].isalnum() or text[start - 1] == '_' or
                             text[start - 1] == '.'):
            start = start - 1
        parts = text[start:].split('.')
        token = parts[-1]
        if len(parts) == 1:
            names = list(self.namespace.keys()) + dir(builtins)
        else:
            try:
                value = self.namespace.get(parts[0], getattr(builtins, parts[0], None))
                for part in parts[1:-1]:
                    value = getattr(value, part)
                names = dir(value)
            except:
                names = []
        return [token] + sorted(set([name for name in names if name.startswith(token)]))


if not isEmbedded and __name__ == '__main__':
    import socket
    options = {}
    for i in range(1, len(sys.argv) - 1, 2):
        options[sys.argv[i]] = sys.argv[i + 1]
    if options.get('--mode') == 'client':
        connection = socket.create_connection((options['--host'], int(options['--port'])))
        Client(connection.makefile('r', encoding='utf-8', newline='\n'),
               connection.makefile('w', encoding='utf-8', newline='\n')).serve()
