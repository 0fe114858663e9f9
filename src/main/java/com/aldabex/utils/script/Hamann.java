/*
 * Compiles script text into a fixed list of lines and runs them one statement per step. compile
 * trims and classifies each line, parses expressions through Parser into Node trees, and pairs
 * each if with its else and end so that the jump targets are stored in the lines. HamannScript
 * keeps a cursor into the list, and goStep evaluates the line at the cursor and moves the cursor
 * to a stored jump for if and else. Call nodes look up built-ins in one static Environment shared
 * by all scripts, and a Method binds the evaluated arguments to its names while run executes.
 */
package com.aldabex.utils.script;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The game's script engine. One statement per line: an expression (normally a call such as
 * text("Hello")) or if / else / end. Blank lines and lines starting with # are skipped.
 * Compiled lines never change, so one compiled list can be shared by several scripts.
 */
public final class Hamann {

	private Hamann() {
	}

	public static class HamannException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public HamannException(java.lang.String message) {
			super(message);
		}
	}

	/** Bad syntax, an unknown name or an operator applied to the wrong kind of value. */
	public static class ParseException extends HamannException {
		private static final long serialVersionUID = 1L;

		public ParseException(java.lang.String message) {
			super(message);
		}
	}

	/** The names a script can call. */
	public interface Environment {
		DataBase.Method get(java.lang.String name);
	}

	public static class BasicEnv implements Environment {
		/**
		 * Names are looked up exactly, and putting a name that already exists replaces its method.
		 */
		private final Map<java.lang.String, DataBase.Method> _methods = new HashMap<java.lang.String, DataBase.Method>();

		public void put(java.lang.String name, DataBase.Method method) {
			_methods.put(name, method);
		}

		@Override
		public DataBase.Method get(java.lang.String name) {
			return _methods.get(name);
		}
	}

	public static final class DataBase {

		private DataBase() {
		}

		public static class Object {
			public java.lang.Object javavalue;

			public Object(java.lang.Object value) {
				javavalue = value;
			}

			/**
			 * Truth rules: null is false, a Boolean is its own value, a Float is true when it is
			 * nonzero, a String is true when it is not empty, and any other value is true.
			 */
			public boolean istrue() {
				if (javavalue == null) {
					return false;
				}
				if (javavalue instanceof Boolean) {
					return (Boolean) javavalue;
				}
				if (javavalue instanceof Float) {
					return (Float) javavalue != 0.0F;
				}
				if (javavalue instanceof java.lang.String) {
					return !((java.lang.String) javavalue).isEmpty();
				}
				return true;
			}
		}

		public static class Number extends Object {
			public Number(float value) {
				super(Float.valueOf(value));
			}
		}

		public static class String extends Object {
			public String(java.lang.String value) {
				super(value);
			}
		}

		public static final class Null extends Object {
			/**
			 * The one shared instance for "no value", returned for a missing argument, a null
			 * result from a built-in and a step past the end.
			 */
			public static final Null value = new Null();

			private Null() {
				super(null);
			}
		}

		/**
		 * A built-in. The call's arguments are bound in order to the names given here; one left out
		 * is Null.value. The same object serves every call (and both threads), so binding and
		 * running happen under its lock.
		 */
		public abstract static class Method {
			private final java.lang.String[] _names;
			/**
			 * This starts as an empty map, so run sees no arguments outside a call.
			 */
			protected Map<java.lang.String, Object> _args = Collections.emptyMap();

			public Method(java.lang.String... names) {
				_names = names;
			}

			public abstract Object run();

			private synchronized Object call(java.lang.String name, List<Object> args) {
				// Passing fewer arguments than there are names is allowed, but passing more
				// throws.
				if (args.size() > _names.length) {
					throw new ParseException(name + " takes " + _names.length + " argument(s), got " + args.size());
				}
				Map<java.lang.String, Object> bound = new HashMap<java.lang.String, Object>();
				for (int i = 0; i < _names.length; i++) {
					bound.put(_names[i], i < args.size() ? args.get(i) : Null.value);
				}
				// The old map is put back in finally. The lock is reentrant, so if run evaluates
				// script that calls this same built-in again, the nested call does not block, and
				// the outer run gets its own arguments back afterwards.
				Map<java.lang.String, Object> old = _args;
				_args = bound;
				try {
					Object result = run();
					return result == null ? Null.value : result;
				} finally {
					_args = old;
				}
			}
		}
	}

	public static class HamannScript implements Serializable {
		private static final long serialVersionUID = 1L;

		// Not saved with the game: the built-ins are installed again after loading.
		private static volatile Environment env;

		private final List<Line> _lines;
		/**
		 * _cursor is the next line to run, and _current is the line run most recently, or -1
		 * before the first step.
		 */
		private int _cursor;
		private int _current = -1;

		public HamannScript(java.lang.String code) {
			_lines = compile(code);
		}

		public HamannScript(java.lang.String code, Environment environment) {
			this(code);
			setEnvironment(environment);
		}

		public HamannScript(List<Line> lines, Environment environment, HamannScript parent) {
			// A null list gives an empty script, for which end() is true at once.
			_lines = lines != null ? lines : Collections.<Line>emptyList();
			setEnvironment(environment);
		}

		public static void setEnvironment(Environment environment) {
			// A null environment is ignored. Because env is static, the last non-null environment
			// set through any script applies to every script.
			if (environment != null) {
				env = environment;
			}
		}

		/**
		 * A line that cannot be parsed keeps its error and throws it when it is stepped, so a bad
		 * script fails where it runs instead of where it is loaded.
		 */
		public static List<Line> compile(java.lang.String code) {
			List<Line> lines = new ArrayList<Line>();
			if (code == null) {
				return Collections.unmodifiableList(lines);
			}
			// A leading byte order mark is stripped so that the first statement still parses.
			if (code.startsWith("\uFEFF")) {
				code = code.substring(1);
			}
			List<int[]> open = new ArrayList<int[]>(); // per open if: its index, its else index or -1
			List<java.lang.String> errors = new ArrayList<java.lang.String>();
			// jumps holds the target line index for each line, and 0 for lines that never jump.
			List<Integer> jumps = new ArrayList<Integer>();
			// Reported numbers are n + 1, the source line including blank and # lines, not the
			// index in the list.
			java.lang.String[] source = code.split("\r\n|\r|\n");
			for (int n = 0; n < source.length; n++) {
				java.lang.String text = source[n].trim();
				if (text.isEmpty() || text.startsWith("#")) {
					continue;
				}
				int index = lines.size();
				int kind = Line.EXPR;
				Node expr = null;
				java.lang.String error = null;
				if (text.equals("else")) {
					kind = Line.ELSE;
				} else if (text.equals("end")) {
					kind = Line.END;
				} else if (text.startsWith("if") && (text.length() == 2 || !isNameChar(text.charAt(2)))) {
					kind = Line.IF;
				}
				try {
					if (kind == Line.IF) {
						expr = Parser.parse(text.substring(2));
					} else if (kind == Line.EXPR) {
						expr = Parser.parse(text);
					}
				} catch (ParseException e) {
					error = e.getMessage();
				}
				// Lines are first built without error or jump and rebuilt at the end, because both
				// values can change after the line is read and Line fields are final.
				lines.add(new Line(kind, text, n + 1, expr, null, 0));
				errors.add(error);
				jumps.add(0);
				if (kind == Line.IF) {
					open.add(new int[] { index, -1 });
				} else if (kind == Line.ELSE) {
					int[] top = open.isEmpty() ? null : open.get(open.size() - 1);
					if (top == null || top[1] >= 0) {
						errors.set(index, top == null ? "else without if" : "second else for one if");
					} else {
						top[1] = index;
						// The if's false branch starts after its else. For example, with 0 if, 1
						// a, 2 else, 3 b, 4 end, the if jumps to 3 and the else later jumps to 5.
						jumps.set(top[0], index + 1);
					}
				} else if (kind == Line.END) {
					if (open.isEmpty()) {
						errors.set(index, "end without if");
					} else {
						// end closes the innermost open if; the jump past the end goes on the else
						// if there is one, otherwise on the if.
						int[] top = open.remove(open.size() - 1);
						if (top[1] >= 0) {
							jumps.set(top[1], index + 1);
						} else {
							jumps.set(top[0], index + 1);
						}
					}
				}
			}
			for (int[] top : open) {
				errors.set(top[0], "if without end");
			}
			List<Line> result = new ArrayList<Line>(lines.size());
			for (int i = 0; i < lines.size(); i++) {
				Line l = lines.get(i);
				result.add(new Line(l.kind, l.code, l.number, l.expr, errors.get(i), jumps.get(i)));
			}
			return Collections.unmodifiableList(result);
		}

		/** Runs the statement at the cursor, moves on and returns the statement's value. */
		public DataBase.Object goStep() {
			if (end()) {
				return DataBase.Null.value;
			}
			Line line = _lines.get(_cursor);
			_current = _cursor;
			// The cursor advances before the error check, so after a bad line throws, the next
			// step carries on with the following line.
			_cursor++;
			if (line.error != null) {
				throw new ParseException(line.error + " (line " + line.number + ")");
			}
			switch (line.kind) {
			case Line.IF:
				// A true condition falls into the body. When the body reaches the else, that line
				// jumps past end, so only one branch runs.
				if (!line.expr.eval().istrue()) {
					_cursor = line.jump;
				}
				return new DataBase.Object(Boolean.TRUE);
			case Line.ELSE:
				_cursor = line.jump;
				return new DataBase.Object(Boolean.TRUE);
			case Line.END:
				return new DataBase.Object(Boolean.TRUE);
			default:
				return line.expr.eval();
			}
		}

		public boolean end() {
			return _cursor >= _lines.size();
		}

		public void reset() {
			_cursor = 0;
			_current = -1;
		}

		public java.lang.String getlinecode() {
			// This gives "" before the first step and after reset.
			if (_current < 0 || _current >= _lines.size()) {
				return "";
			}
			return _lines.get(_current).code;
		}

		/** Evaluates one expression at once; the cursor is not touched. No code gives Null. */
		public DataBase.Object runline(java.lang.String code) {
			if (code == null) {
				return DataBase.Null.value;
			}
			// Unlike compiled lines, the text is parsed on every call, and a syntax error is
			// thrown here at once.
			return Parser.parse(code).eval();
		}

		public static final class Line implements Serializable {
			private static final long serialVersionUID = 1L;

			static final int EXPR = 0;
			static final int IF = 1;
			static final int ELSE = 2;
			static final int END = 3;

			private final int kind;
			private final java.lang.String code;
			private final int number;
			private final Node expr;
			private final java.lang.String error;
			// if: where to go when false; else: past its end
			private final int jump;

			private Line(int kind, java.lang.String code, int number, Node expr, java.lang.String error, int jump) {
				this.kind = kind;
				this.code = code;
				this.number = number;
				this.expr = expr;
				this.error = error;
				this.jump = jump;
			}
		}
	}

	/**
	 * Character.isLetterOrDigit accepts any Unicode letter or digit, not only ASCII.
	 */
	private static boolean isNameChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_';
	}

	private abstract static class Node implements Serializable {
		private static final long serialVersionUID = 1L;

		abstract DataBase.Object eval();
	}

	private static final class Literal extends Node {
		private static final long serialVersionUID = 1L;

		private final java.lang.Object value; // Float or String

		Literal(java.lang.Object value) {
			this.value = value;
		}

		@Override
		DataBase.Object eval() {
			if (value instanceof Float) {
				return new DataBase.Number((Float) value);
			}
			return new DataBase.String((java.lang.String) value);
		}
	}

	private static final class Call extends Node {
		private static final long serialVersionUID = 1L;

		private final java.lang.String name;
		private final Node[] args;

		Call(java.lang.String name, Node[] args) {
			this.name = name;
			this.args = args;
		}

		@Override
		DataBase.Object eval() {
			// The environment is read at each evaluation, so a name resolves against whatever
			// environment is set when the line runs, not when it was compiled.
			Environment e = HamannScript.env;
			DataBase.Method method = e == null ? null : e.get(name);
			if (method == null) {
				throw new ParseException("unknown name: " + name);
			}
			List<DataBase.Object> values = new ArrayList<DataBase.Object>(args.length);
			for (Node arg : args) {
				values.add(arg.eval());
			}
			return method.call(name, values);
		}
	}

	private static final class Operation extends Node {
		private static final long serialVersionUID = 1L;

		private final java.lang.String op;
		private final Node left; // null for unary
		private final Node right;

		Operation(java.lang.String op, Node left, Node right) {
			this.op = op;
			this.left = left;
			this.right = right;
		}

		@Override
		DataBase.Object eval() {
			if (left == null) {
				DataBase.Object v = right.eval();
				// "!" works on any value; "-" needs a number, because negative number literals are
				// already folded by the parser.
				return op.equals("!") ? bool(!v.istrue()) : new DataBase.Number(-number(v));
			}
			// && and || evaluate the right side only when the left side does not decide the
			// result. Like every comparison, they yield Number 1 or 0, not a Boolean.
			if (op.equals("&&")) {
				return bool(left.eval().istrue() && right.eval().istrue());
			}
			if (op.equals("||")) {
				return bool(left.eval().istrue() || right.eval().istrue());
			}
			DataBase.Object a = left.eval();
			DataBase.Object b = right.eval();
			switch (op) {
			case "==":
				return bool(same(a, b));
			case "!=":
				return bool(!same(a, b));
			case "+":
				// If either side is a string, + concatenates: "n=" + 3 gives "n=3" through text.
				if (a.javavalue instanceof java.lang.String || b.javavalue instanceof java.lang.String) {
					return new DataBase.String(text(a) + text(b));
				}
				return new DataBase.Number(number(a) + number(b));
			case "-":
				return new DataBase.Number(number(a) - number(b));
			case "*":
				return new DataBase.Number(number(a) * number(b));
			case "/":
				// Float division, so dividing by zero gives an infinity or NaN instead of
				// throwing.
				return new DataBase.Number(number(a) / number(b));
			default:
				int c;
				// Two strings compare lexicographically; any other mix must be two numbers,
				// otherwise number throws.
				if (a.javavalue instanceof java.lang.String && b.javavalue instanceof java.lang.String) {
					c = ((java.lang.String) a.javavalue).compareTo((java.lang.String) b.javavalue);
				} else {
					c = Float.compare(number(a), number(b));
				}
				switch (op) {
				case "<":
					return bool(c < 0);
				case "<=":
					return bool(c <= 0);
				case ">":
					return bool(c > 0);
				default:
					// Only ">=" reaches this default, because the parser builds no other operator.
					return bool(c >= 0);
				}
			}
		}

		private float number(DataBase.Object v) {
			if (!(v.javavalue instanceof Float)) {
				throw new ParseException("number expected for " + op + ", got " + text(v));
			}
			return (Float) v.javavalue;
		}

		private static boolean same(DataBase.Object a, DataBase.Object b) {
			if (a.javavalue instanceof Float && b.javavalue instanceof Float) {
				// Comparing primitive floats makes 0 == -0 true and NaN equal to nothing, unlike
				// Float.equals.
				return ((Float) a.javavalue).floatValue() == ((Float) b.javavalue).floatValue();
			}
			// A number never equals a string here, so "1" == 1 is false.
			return Objects.equals(a.javavalue, b.javavalue);
		}

		private static DataBase.Object bool(boolean value) {
			return new DataBase.Number(value ? 1.0F : 0.0F);
		}

		private static java.lang.String text(DataBase.Object v) {
			if (v.javavalue instanceof Float) {
				float f = (Float) v.javavalue;
				// Whole values below 1e15 print without ".0": 3.0 gives "3", while 2.5 gives
				// "2.5".
				if (f == (long) f && Math.abs(f) < 1e15F) {
					return Long.toString((long) f);
				}
			}
			return java.lang.String.valueOf(v.javavalue);
		}
	}

	/**
	 * Tokens: numbers, names, strings (kept with their opening quote as a marker, nothing escaped)
	 * and operators. Grammar from lowest precedence: || && (== !=) (< <= > >=) (+ -) (* /) unary.
	 */
	private static final class Parser {
		/**
		 * Two-character operators are tried before single characters, so "<=" stays one token.
		 */
		private static final java.lang.String[] PAIRS = { "<=", ">=", "==", "!=", "&&", "||" };
		private static final java.lang.String SINGLES = "+-*/<>!(),";

		private final List<java.lang.String> tokens;
		private int pos;

		private Parser(List<java.lang.String> tokens) {
			this.tokens = tokens;
		}

		static Node parse(java.lang.String code) {
			Parser p = new Parser(tokenize(code));
			Node node = p.or();
			// Tokens left over after a full expression are rejected, e.g. "a() b()".
			if (p.pos < p.tokens.size()) {
				throw new ParseException("unexpected " + p.tokens.get(p.pos) + " in: " + code);
			}
			return node;
		}

		private static List<java.lang.String> tokenize(java.lang.String s) {
			List<java.lang.String> out = new ArrayList<java.lang.String>();
			int i = 0;
			int n = s.length();
			while (i < n) {
				char c = s.charAt(i);
				int j = i + 1;
				if (Character.isWhitespace(c)) {
					i++;
					continue;
				} else if (c == '"') {
					// The token takes the text from the opening quote up to the next quote and
					// drops the closing quote.
					j = s.indexOf('"', i + 1);
					if (j < 0) {
						throw new ParseException("unterminated string in: " + s);
					}
					out.add(s.substring(i, j));
					i = j + 1;
					continue;
				} else if (Character.isDigit(c) || c == '.') {
					// Digits and dots are read greedily, so "1.2.3" becomes one token, which
					// primary rejects as a bad number.
					while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
						j++;
					}
				} else if (isNameChar(c)) {
					while (j < n && isNameChar(s.charAt(j))) {
						j++;
					}
				} else if (j < n && java.util.Arrays.asList(PAIRS).contains(s.substring(i, j + 1))) {
					j++;
				} else if (SINGLES.indexOf(c) < 0) {
					throw new ParseException("unexpected character '" + c + "' in: " + s);
				}
				out.add(s.substring(i, j));
				i = j;
			}
			return out;
		}

		private java.lang.String peek() {
			return pos < tokens.size() ? tokens.get(pos) : null;
		}

		private boolean accept(java.lang.String op) {
			if (op.equals(peek())) {
				pos++;
				return true;
			}
			return false;
		}

		private void expect(java.lang.String op) {
			if (!accept(op)) {
				throw new ParseException("expected " + op + (peek() == null ? " at end" : " before " + peek()));
			}
		}

		private Node or() {
			Node node = and();
			while (accept("||")) {
				node = new Operation("||", node, and());
			}
			return node;
		}

		private Node and() {
			Node node = equality();
			while (accept("&&")) {
				node = new Operation("&&", node, equality());
			}
			return node;
		}

		private Node equality() {
			Node node = relation();
			// Each loop builds a left-associative tree: 1 - 2 - 3 is parsed as (1 - 2) - 3.
			for (java.lang.String op = peek(); "==".equals(op) || "!=".equals(op); op = peek()) {
				pos++;
				node = new Operation(op, node, relation());
			}
			return node;
		}

		private Node relation() {
			Node node = sum();
			for (java.lang.String op = peek(); "<".equals(op) || "<=".equals(op) || ">".equals(op)
					|| ">=".equals(op); op = peek()) {
				pos++;
				node = new Operation(op, node, sum());
			}
			return node;
		}

		private Node sum() {
			Node node = product();
			for (java.lang.String op = peek(); "+".equals(op) || "-".equals(op); op = peek()) {
				pos++;
				node = new Operation(op, node, product());
			}
			return node;
		}

		private Node product() {
			Node node = unary();
			for (java.lang.String op = peek(); "*".equals(op) || "/".equals(op); op = peek()) {
				pos++;
				node = new Operation(op, node, unary());
			}
			return node;
		}

		private Node unary() {
			java.lang.String op = peek();
			if ("!".equals(op) || "-".equals(op)) {
				pos++;
				Node operand = unary();
				// Minus on a numeric literal folds into a literal, so "-5" becomes Literal(-5) and
				// not an operation.
				if (op.equals("-") && operand instanceof Literal && ((Literal) operand).value instanceof Float) {
					return new Literal(-(Float) ((Literal) operand).value);
				}
				return new Operation(op, null, operand);
			}
			return primary();
		}

		private Node primary() {
			java.lang.String t = peek();
			if (t == null) {
				throw new ParseException("expression expected at end");
			}
			pos++;
			char c = t.charAt(0);
			if (c == '"') {
				// substring(1) removes the quote the tokenizer kept as a string marker.
				return new Literal(t.substring(1));
			}
			if (Character.isDigit(c) || c == '.') {
				try {
					return new Literal(Float.valueOf(t));
				} catch (NumberFormatException e) {
					throw new ParseException("bad number " + t);
				}
			}
			if (t.equals("(")) {
				Node node = or();
				expect(")");
				return node;
			}
			if (isNameChar(c)) {
				// A name must be followed by parentheses; a bare "x" fails with "expected ( at
				// end".
				expect("(");
				List<Node> args = new ArrayList<Node>();
				// An immediate ")" gives a call with no arguments; otherwise the arguments are
				// full expressions separated by commas.
				if (!accept(")")) {
					do {
						args.add(or());
					} while (accept(","));
					expect(")");
				}
				return new Call(t, args.toArray(new Node[args.size()]));
			}
			throw new ParseException("unexpected " + t);
		}
	}
}
