package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A small line-based script interpreter, the base of ScriptRunner. Stand-in for the embedded
 * script engine the client was built with; subclasses supply functions through callExternal.
 *
 * <pre>
 * # comment
 * func onStep(n)
 *   if _random(2) == 0
 *     msg("text " + n)
 *   elseif n &gt; 3
 *     cmove(10, 12)
 *   else
 *     x = n * 2
 *   endif
 *   while x &gt; 0
 *     x = x - 1
 *   endwhile
 *   return x
 * endfunc
 * </pre>
 * Values are Integer, String or any object returned by callExternal. Operators: || &amp;&amp; == !=
 * &lt; &gt; &lt;= &gt;= + - * / % ! and unary minus; + joins strings. Statements outside functions
 * form the main body, run by invoking "". Declarations "int a", "string s" and "var v" set 0 or "".
 */
public class ScriptRunner2 {
    private Vector lines = new Vector();
    /** Tokens of each line, filled by execute(). */
    private Vector[] code;
    /** Function name to {start line, end line}. */
    private Hashtable functions = new Hashtable();
    private Hashtable params = new Hashtable();
    /** Line of an if/elseif/else/while to the line of its next branch or end. */
    private Hashtable jumps = new Hashtable();
    private Hashtable globals = new Hashtable();
    private Object returned;
    private boolean returning;

    /** Adds script source; several calls append. */
    public void addText(String text) {
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '\n' || text.charAt(i) == '\r') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
            }
        }
    }

    /** Parses the source: finds the functions and matches the blocks. */
    public void execute() throws ScriptException {
        code = new Vector[lines.size()];
        functions.clear();
        jumps.clear();
        Vector open = new Vector();
        String func = null;
        int funcStart = 0;
        for (int i = 0; i < code.length; i++) {
            code[i] = tokenize((String) lines.elementAt(i), i);
            String head = code[i].size() > 0 ? (String) code[i].elementAt(0) : "";
            if ("func".equals(head)) {
                if (func != null || code[i].size() < 2) {
                    throw error(i, "bad func");
                }
                func = (String) code[i].elementAt(1);
                funcStart = i;
                Vector names = new Vector();
                for (int t = 2; t < code[i].size(); t++) {
                    String tok = (String) code[i].elementAt(t);
                    if (!"(".equals(tok) && !")".equals(tok) && !",".equals(tok)) {
                        names.addElement(tok);
                    }
                }
                params.put(func, names);
            } else if ("endfunc".equals(head)) {
                if (func == null || open.size() > 0) {
                    throw error(i, "unmatched endfunc");
                }
                functions.put(func, new int[] {funcStart + 1, i});
                func = null;
            } else if ("if".equals(head) || "while".equals(head)) {
                open.addElement(new Integer(i));
            } else if ("elseif".equals(head) || "else".equals(head) || "endif".equals(head) || "endwhile".equals(head)) {
                if (open.size() == 0) {
                    throw error(i, "unmatched " + head);
                }
                Integer from = (Integer) open.lastElement();
                String opener = (String) code[from.intValue()].elementAt(0);
                if ("endwhile".equals(head) != "while".equals(opener)) {
                    throw error(i, "unmatched " + head);
                }
                jumps.put(from, new Integer(i));
                open.removeElementAt(open.size() - 1);
                if (!head.startsWith("end")) {
                    open.addElement(new Integer(i));
                }
            }
        }
        if (func != null || open.size() > 0) {
            throw error(code.length, "unclosed block");
        }
    }

    /**
     * Calls a script function with the arguments; "" runs the main body. Returns the function's
     * return value.
     */
    public Object invoke(String proc, Vector args) throws ScriptException {
        if (code == null) {
            execute();
        }
        Hashtable locals = globals;
        int from = 0;
        int to = code.length;
        if (!"".equals(proc)) {
            int[] range = (int[]) functions.get(proc);
            if (range == null) {
                throw new ScriptException("no function " + proc);
            }
            from = range[0];
            to = range[1];
            locals = new Hashtable();
            Vector names = (Vector) params.get(proc);
            for (int i = 0; i < names.size() && args != null && i < args.size(); i++) {
                locals.put(names.elementAt(i), args.elementAt(i));
            }
        }
        returning = false;
        returned = null;
        run(from, to, locals, "".equals(proc));
        returning = false;
        return returned;
    }

    /** Runs a procedure; subclasses may add around it. Errors are printed. */
    public void execute(String proc, Vector args) {
        try {
            invoke(proc, args);
        } catch (ScriptException e) {
            e.printStackTrace();
        }
    }

    /** Functions the script does not define; the base knows none. */
    public Object callExternal(String fun, Vector args) throws ScriptException {
        throw new ScriptException("unknown function " + fun);
    }

    private void run(int from, int to, Hashtable locals, boolean main) throws ScriptException {
        int pc = from;
        while (pc < to && !returning) {
            Vector line = code[pc];
            String head = line.size() > 0 ? (String) line.elementAt(0) : "";
            if (line.size() == 0 || "endif".equals(head) || "endwhile".equals(head)) {
                pc++;
            } else if ("func".equals(head)) {
                // Function bodies are skipped by the main body.
                pc = ((int[]) functions.get(line.elementAt(1)))[1] + 1;
            } else if ("if".equals(head)) {
                int branch = pc;
                int end = pc;
                boolean done = false;
                while (!"endif".equals(code[end].elementAt(0))) {
                    end = ((Integer) jumps.get(new Integer(end))).intValue();
                }
                while (!done && branch < end) {
                    String kind = (String) code[branch].elementAt(0);
                    int next = ((Integer) jumps.get(new Integer(branch))).intValue();
                    if ("else".equals(kind) || isTrue(eval(code[branch], 1, locals, branch))) {
                        run(branch + 1, next, locals, false);
                        done = true;
                    }
                    branch = next;
                }
                pc = end + 1;
            } else if ("while".equals(head)) {
                int end = ((Integer) jumps.get(new Integer(pc))).intValue();
                while (!returning && isTrue(eval(line, 1, locals, pc))) {
                    run(pc + 1, end, locals, false);
                }
                pc = end + 1;
            } else if ("return".equals(head)) {
                returned = line.size() > 1 ? eval(line, 1, locals, pc) : null;
                returning = true;
            } else if ("int".equals(head) || "string".equals(head) || "var".equals(head)) {
                for (int t = 1; t < line.size(); t++) {
                    String name = (String) line.elementAt(t);
                    if (!",".equals(name)) {
                        locals.put(name, "string".equals(head) ? (Object) "" : new Integer(0));
                    }
                }
                pc++;
            } else if (line.size() > 2 && "=".equals(line.elementAt(1))) {
                Object value = eval(line, 2, locals, pc);
                if (locals != globals && !locals.containsKey(head) && globals.containsKey(head)) {
                    globals.put(head, value);
                } else {
                    locals.put(head, value);
                }
                pc++;
            } else {
                eval(line, 0, locals, pc);
                pc++;
            }
        }
    }

    private static boolean isTrue(Object v) {
        if (v instanceof Integer) {
            return ((Integer) v).intValue() != 0;
        }
        if (v instanceof String) {
            return ((String) v).length() > 0;
        }
        return v != null;
    }

    private static int toInt(Object v, int line) throws ScriptException {
        if (v instanceof Integer) {
            return ((Integer) v).intValue();
        }
        try {
            return Integer.parseInt(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            throw error(line, "not a number: " + v);
        }
    }

    // ---- expressions: a recursive descent over the tokens of one line ----

    private Vector tokens;
    private int pos;
    private Hashtable scope;
    private int lineNo;

    private Object eval(Vector line, int start, Hashtable locals, int lineNo) throws ScriptException {
        Vector savedTokens = tokens;
        int savedPos = pos;
        Hashtable savedScope = scope;
        int savedLine = this.lineNo;
        tokens = line;
        pos = start;
        scope = locals;
        this.lineNo = lineNo;
        try {
            Object v = parseOr();
            if (pos < tokens.size()) {
                throw error(lineNo, "unexpected " + tokens.elementAt(pos));
            }
            return v;
        } finally {
            tokens = savedTokens;
            pos = savedPos;
            scope = savedScope;
            this.lineNo = savedLine;
        }
    }

    private String peek() {
        return pos < tokens.size() ? (String) tokens.elementAt(pos) : null;
    }

    private boolean accept(String tok) {
        if (tok.equals(peek())) {
            pos++;
            return true;
        }
        return false;
    }

    private Object parseOr() throws ScriptException {
        Object v = parseAnd();
        while (accept("||")) {
            Object r = parseAnd();
            v = new Integer(isTrue(v) || isTrue(r) ? 1 : 0);
        }
        return v;
    }

    private Object parseAnd() throws ScriptException {
        Object v = parseCompare();
        while (accept("&&")) {
            Object r = parseCompare();
            v = new Integer(isTrue(v) && isTrue(r) ? 1 : 0);
        }
        return v;
    }

    private Object parseCompare() throws ScriptException {
        Object v = parseSum();
        String op = peek();
        if ("==".equals(op) || "!=".equals(op) || "<".equals(op) || ">".equals(op) || "<=".equals(op)
                || ">=".equals(op)) {
            pos++;
            Object r = parseSum();
            boolean result;
            if ("==".equals(op) || "!=".equals(op)) {
                boolean same = v == null ? r == null
                        : (v instanceof Integer || r instanceof Integer) && !(v instanceof String && r instanceof String)
                                ? v instanceof Integer && r instanceof Integer && v.equals(r)
                                : v.equals(r);
                result = "==".equals(op) == same;
            } else {
                int a = toInt(v, lineNo);
                int b = toInt(r, lineNo);
                result = "<".equals(op) ? a < b : ">".equals(op) ? a > b : "<=".equals(op) ? a <= b : a >= b;
            }
            v = new Integer(result ? 1 : 0);
        }
        return v;
    }

    private Object parseSum() throws ScriptException {
        Object v = parseProduct();
        while (true) {
            if (accept("+")) {
                Object r = parseProduct();
                if (v instanceof Integer && r instanceof Integer) {
                    v = new Integer(((Integer) v).intValue() + ((Integer) r).intValue());
                } else {
                    v = String.valueOf(v) + String.valueOf(r);
                }
            } else if (accept("-")) {
                v = new Integer(toInt(v, lineNo) - toInt(parseProduct(), lineNo));
            } else {
                return v;
            }
        }
    }

    private Object parseProduct() throws ScriptException {
        Object v = parseUnary();
        while (true) {
            String op = peek();
            if (!"*".equals(op) && !"/".equals(op) && !"%".equals(op)) {
                return v;
            }
            pos++;
            int a = toInt(v, lineNo);
            int b = toInt(parseUnary(), lineNo);
            if (b == 0 && !"*".equals(op)) {
                throw error(lineNo, "division by zero");
            }
            v = new Integer("*".equals(op) ? a * b : "/".equals(op) ? a / b : a % b);
        }
    }

    private Object parseUnary() throws ScriptException {
        if (accept("!")) {
            return new Integer(isTrue(parseUnary()) ? 0 : 1);
        }
        if (accept("-")) {
            return new Integer(-toInt(parseUnary(), lineNo));
        }
        return parsePrimary();
    }

    private Object parsePrimary() throws ScriptException {
        String tok = peek();
        if (tok == null) {
            throw error(lineNo, "missing value");
        }
        pos++;
        if ("(".equals(tok)) {
            Object v = parseOr();
            if (!accept(")")) {
                throw error(lineNo, "missing )");
            }
            return v;
        }
        char c = tok.charAt(0);
        if (c == '"') {
            return tok.substring(1);
        }
        if (c >= '0' && c <= '9') {
            return new Integer(toInt(tok, lineNo));
        }
        if (accept("(")) {
            Vector args = new Vector();
            if (!accept(")")) {
                do {
                    args.addElement(parseOr());
                } while (accept(","));
                if (!accept(")")) {
                    throw error(lineNo, "missing )");
                }
            }
            if (functions.containsKey(tok)) {
                Object saved = returned;
                Object result = invoke(tok, args);
                returned = saved;
                return result;
            }
            return callExternal(tok, args);
        }
        if (scope.containsKey(tok)) {
            return scope.get(tok);
        }
        if (globals.containsKey(tok)) {
            return globals.get(tok);
        }
        throw error(lineNo, "unknown variable " + tok);
    }

    /**
     * Splits a line into names, numbers, operators and strings; a string token keeps its opening
     * quote so it is told apart from a name. "#" outside a string starts a comment.
     */
    private static Vector tokenize(String line, int lineNo) throws ScriptException {
        Vector out = new Vector();
        int i = 0;
        int n = line.length();
        while (i < n) {
            char c = line.charAt(i);
            if (c == ' ' || c == '\t') {
                i++;
            } else if (c == '#') {
                break;
            } else if (c == '"') {
                StringBuffer sb = new StringBuffer("\"");
                i++;
                while (i < n && line.charAt(i) != '"') {
                    char d = line.charAt(i++);
                    if (d == '\\' && i < n) {
                        d = line.charAt(i++);
                        d = d == 'n' ? '\n' : d;
                    }
                    sb.append(d);
                }
                if (i >= n) {
                    throw error(lineNo, "unclosed string");
                }
                i++;
                out.addElement(sb.toString());
            } else if (Character.isDigit(c) || Character.isLowerCase(c) || Character.isUpperCase(c) || c == '_'
                    || c > 127) {
                int s = i;
                while (i < n && (Character.isDigit(line.charAt(i)) || Character.isLowerCase(line.charAt(i))
                        || Character.isUpperCase(line.charAt(i)) || line.charAt(i) == '_' || line.charAt(i) > 127)) {
                    i++;
                }
                out.addElement(line.substring(s, i));
            } else {
                String two = i + 1 < n ? line.substring(i, i + 2) : "";
                if ("==".equals(two) || "!=".equals(two) || "<=".equals(two) || ">=".equals(two) || "&&".equals(two)
                        || "||".equals(two)) {
                    out.addElement(two);
                    i += 2;
                } else if ("()+-*/%<>=!,".indexOf(c) >= 0) {
                    out.addElement(String.valueOf(c));
                    i++;
                } else {
                    throw error(lineNo, "bad character " + c);
                }
            }
        }
        return out;
    }

    private static ScriptException error(int line, String message) {
        return new ScriptException("line " + (line + 1) + ": " + message);
    }
}
