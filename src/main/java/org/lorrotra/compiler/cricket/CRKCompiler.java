package org.lorrotra.compiler.cricket;

import java.util.Enumeration;
import java.util.Vector;

public class CRKCompiler {
	// dynamic compilation state
	private Object[] body;
	private int bodyOffset;
	private Vector result;
	private Vector ufuns;
	private int realCodeStart;
	private int pc;
	private int nextGlobalAddr;
	private int nextArrayAddr;
	private int list_sp;
	private int[] list_stack = new int[20];
	private boolean command;
	private Object[] args;
	private Ufun currentUfun;
	private boolean toplevel;
	private int menuStart = 0; // TODEBUG work this out

	// object types
	static final int PRIMITIVE = 1;
	static final int GLOBAL = 2;
	static final int ARRAY = 3;
	static final int UFUN = 4;
	static final int SETGLOBAL = 5;

	// byte code values
	static final int ALLDONE_CODE = 0;
	static final int BYTE_CODE = 1;
	static final int WORD_CODE = 2;
	static final int OPEN_BRACKET_CODE = 3;
	static final int CLOSE_BRACKET_CODE = 4;
	static final int CLOSE_BRACKET_TAIL_CODE = 5;
	static final int LOCAL_ARG_CODE = 6;
	static final int FIRST_PRIM_CODE = 7;

	// initialization and state
	private String primList;
	private int codeStart, codeEnd;
	private int arrayStart, arrayEnd;
	private boolean codeFollowsArrays;
	private String[] specials = { "waituntil", "when", "loop", "if", "ifelse",
			"repeat" };

	boolean DEBUG = false;

	public CRKCompiler(String primList, int codeStart, int codeEnd,
			int arrayStart, int arrayEnd) {
		initialize(primList, codeStart, codeEnd, arrayStart, arrayEnd);
	}

	public void initialize(String primList, int codeStart, int codeEnd,
			int arrayStart, int arrayEnd) {
		// too bad this special stuff is strewn all around...
		this.primList = primList;
		this.codeStart = codeStart;
		this.codeEnd = codeEnd;
		this.arrayStart = arrayStart;
		this.arrayEnd = arrayEnd;

		// now do the dynamic things
		resetCompiler();
	}

	public void resetCompiler() {
		Symbol.clear();
		setupPrims();
		setupSpecials();
		nextGlobalAddr = 0;
		// Equal start addresses are treated the same as code following arrays.
		if (codeStart < arrayStart) {
			// put code before arrays
			codeFollowsArrays = false;
		} else if (codeStart > arrayStart) {
			// put code after arrays
			codeFollowsArrays = true;
		} else {
			// DEBUG start and end share the same address, which is a problem...
			// for now, just follow the default and check arrays last
			// in case of overlaps. but put code and arrays starting
			// addresses up.
			codeFollowsArrays = true;
		}
		if (codeFollowsArrays) {
			nextArrayAddr = codeStart;
		} else {
			nextArrayAddr = arrayStart;
		}
	}

	private void setupPrims() {
		// Primitive codes start after the seven control codes, so the first primitive gets byte 7
		// and the control values 0 to 6 never collide with a primitive.
		int primNumber = FIRST_PRIM_CODE;

		new Symbol("null"); // dummy symbol with addr 0

		// import prims from primlist
		TokenStream ts = new TokenStream(primList);
		String prim;
		// The primitive list is read as triples: the name, "r" when the primitive reports a value,
		// then the input count.
		while ((prim = ts.nextToken()) != null) {
			Symbol s = new Symbol(prim);
			s.type = PRIMITIVE;
			s.special = false;
			s.outputs = ts.nextToken().equals("r");
			s.nargs = new Integer(ts.nextToken());
			s.addr = primNumber++;
		}
	}

	private void setupSpecials() {
		for (int i = 0; i < specials.length; i++) {
			// Specials get nargs 0 so pass2Symbol gathers no inputs for them; each handler reads
			// its own condition and bracketed lists. Setting special makes pass2Funcall send them
			// to handleSpecial before the plain primitive case.
			Symbol s = Symbol.lookup(specials[i]);
			s.type = PRIMITIVE;
			s.nargs = 0;
			s.special = true;
		}
	}

	// STABLE API
	public byte[] compileProcs(String s)
			throws CricketCompilerException {
		toplevel = true;

		// Lowercasing makes source names case-insensitive; error messages print them upper-case.
		String procCode = s.toLowerCase(); // DEBUG locale issues
		
		try {	
			// Clean up procCode
			procCode = stripComments(procCode, ';');

			pass1(procCode);
			Object[] pass2Result = pass2();
			if (DEBUG) {
				System.out.println("------pass2Result-------");
				printObjectList(pass2Result);
				System.out.println("\n");
			}

			Object[] pass3Result = pass3(pass2Result, false);
			if (DEBUG) {
				System.out.println("------pass3Result-------");
				printObjectListSameLine(pass3Result);
				System.out.println("\n");
			}

			byte[] newPass3Res = new byte[pass3Result.length + 2];

			// The output starts with the address of the first procedure, high byte first; with
			// realCodeStart 0x0123 the header is 0x01 0x23.
			newPass3Res[0] = (byte) ((realCodeStart >>> 8) & 0xff);
			newPass3Res[1] = (byte) (realCodeStart & 0xff);

			for (int counter = 0; counter < pass3Result.length; counter++) {
				newPass3Res[counter + 2] = (byte) (Integer
						.parseInt(pass3Result[counter].toString()) & 0xff);
			}

			return newPass3Res;
		} catch (CricketCompilerException ce) {
			throw ce;
		} catch (Exception e) {
			throw new CricketCompilerException(
					"Invalid number of function arguments");
		}
	}

	private void printObjectList(Object[] obj) throws CricketCompilerException {
		for (int i = 0; i < obj.length; i++) {
			System.out.println(obj[i]);
		}
	}

	private void printObjectListSameLine(Object[] obj)
			throws CricketCompilerException {
		for (int i = 0; i < obj.length; i++) {
			System.out.print(obj[i] + " ");
		}
	}

	// pass one ufuns
	// scan top-level proc definitions, create Ufun objects, etc.
	private void pass1(String str) throws CricketCompilerException {
		ufuns = new Vector();

		TokenStream ts = new TokenStream(str);

		for (;;) { // each loop handles one top-level item
			Object o = findKeyWord(ts);

			if (o instanceof KeywordEOF) {
				return;
			}
			else if (o instanceof KeywordTo) {
				pass1Fcn(ts);
			} else if (o instanceof KeywordGlobal) {
				doGlobal(ts);
			} else if (o instanceof KeywordArray) {
				doArray(ts);
			}
		}
	}

	private Object findKeyWord(TokenStream ts)
			throws CricketCompilerException {
		while (!ts.eof()) {
			if (ts.startsWith("to ")) {
				return new KeywordTo();
			} else if (ts.startsWith("global ")) {
				return new KeywordGlobal();
			} else if (ts.startsWith("array ")) {
				return new KeywordArray();
			} else {
				ts.skipToNextLine();
			}
		}
		return new KeywordEOF();
	}

	private void pass1Fcn(TokenStream ts)
			throws CricketCompilerException {
		String currentLine = ts.nextLine();
		if (DEBUG)
			System.out.println("doTo: currentLine is " + currentLine);

		// Parse the line, creating the symbol, parameter list and body
		Object[] titleline = TokenStream.parse(currentLine);
		Object[] body = TokenStream.parse(readBody(ts));

		// TEST see if we got the body right
		if (DEBUG) {
			printBody(body, 0);
		}

		// TEST see title line
		if (DEBUG) {
			System.out.print("titleline is ");
			printObjectList(titleline);
		}

		Object[] arglist = getArglistFromTitle(titleline);

		// TEST see arglist
		if (DEBUG) {
			System.out.println("arglist is ");
			printObjectList(arglist);
		}

		// if symbol is already defined, complain
		Symbol sym = (Symbol) titleline[1];
		// Type 0 means the name is unused, so procedures, globals and arrays share one namespace.
		if (sym.type != 0) { // 0 is untyped
			throw new CricketCompilerException(
					"Can't have more than one array/global/procedure named "
							+ sym.name.toUpperCase());
		}
		sym.type = UFUN; // mark it as a function
		sym.nargs = arglist.length;
		// A procedure counts as outputting if "output" appears anywhere in its body, including
		// inside nested lists.
		sym.outputs = searchBody(body, Symbol.lookup("output"));

		// create Ufun
		Ufun ufun = new Ufun(sym, arglist, body, sym.nargs, sym.outputs);
		ufuns.addElement(ufun);
		if (DEBUG)
			System.out.println("Created " + ufun + " with " + arglist.length
					+ " args.\n");
	}

	// Viewing the parsed user-defined function body for testing
	private void printBody(Object[] body, int indent)
			throws CricketCompilerException {
		for (int i = 0; i < body.length; i++) {
			if (body[i] instanceof Object[]) {
				printBody((Object[]) body[i], indent + 4);
			} else {
				for (int j = 0; j < indent; j++)
					System.out.print("-");
				System.out.println(body[i]);
			}
		}
	}

	private boolean searchBody(Object[] body, Symbol s)
			throws CricketCompilerException {
		boolean foundSymbol = false;

		for (int i = 0; i < body.length; ++i) {
			if (body[i] instanceof Object[]) {
				if (searchBody((Object[]) body[i], s)) {
					foundSymbol = true;
				}
			}
			else if (body[i] == s) {
				foundSymbol = true;
			}
		}

		return foundSymbol;
	}

	private void doGlobal(TokenStream ts)
			throws CricketCompilerException {
		String s = ts.next();
		if (!s.equals("global")) {
			throw new CricketCompilerException(
					"Internal parsing error on keyword \"global\"; s is \""
							+ s + "\".\n");
		}

		Object[] objList = (Object[]) ts.readToken();
		if (DEBUG)
			System.out.println("There are " + objList.length + " globals.\n");

		for (int i = 0; i < objList.length; i++) {
			Symbol sym = (Symbol) objList[i];
			if (sym.type != 0) { // 0 is untyped
				throw new CricketCompilerException(
						"Can't have more than one array/global/procedure named "
								+ sym.name.toUpperCase());
			}
			sym.type = GLOBAL;
			// Each global takes two bytes, and its set symbol shares the same address. Example:
			// the first two globals get addresses 0 and 2; at 32 bytes the limit of 16 globals is
			// reached.
			sym.addr = nextGlobalAddr;
			sym.nargs = 0;
			sym.outputs = true;

			// Implement the set___ function
			Symbol setSym = Symbol.lookup("set" + sym.name);
			setSym.type = SETGLOBAL;
			setSym.addr = nextGlobalAddr;
			setSym.nargs = 1; // Currently, set* fcns take one arg
			setSym.outputs = false;

			nextGlobalAddr += 2;
			if (nextGlobalAddr > 32) { // TODO name this constant
				throw new CricketCompilerException(
						"Too many globals!  Only 16 are allowed.");
			}
			if (DEBUG)
				System.out.println("  " + sym + " with addr " + sym.addr);
		}
	}

	// Arrays have a name and a length
	private void doArray(TokenStream ts)
			throws CricketCompilerException {
		String s = ts.next();
		if (!s.equals("array")) {
			throw new CricketCompilerException(
					"Internal parsing error on keyword \"array\"; s is \"" + s
							+ "\".\n");
		}

		Object[] objList = (Object[]) ts.readToken();
		if (DEBUG)
			System.out.println("There are " + objList.length / 2 + " arrays.");

		// The list alternates name and length, so each array advances i twice.
		for (int i = 0; i < objList.length; i++) {
			Symbol sym = (Symbol) objList[i];
			if (sym.type != 0) { // 0 is untyped
				throw new CricketCompilerException(
						"Can't have more than one array/global/procedure named "
								+ sym.name.toUpperCase());
			}
			sym.type = ARRAY;
			sym.addr = nextArrayAddr;
			sym.nargs = 0;
			sym.outputs = true; // DEBUG - can user change?

			int aLength;

			try {
				i++; // pick up the length of the array
				aLength = (Integer) objList[i];
			} catch (Exception e) {
				throw new CricketCompilerException(
						"Please provide length after array "
								+ sym.name.toUpperCase());
			}

			// Each element takes two bytes; an array of length 10 reserves 20 bytes.
			nextArrayAddr += (aLength * 2);
			if (DEBUG)
				System.out.println("  " + sym + " with addr " + sym.addr);
		}
	}

	// gather up body lines
	private String readBody(TokenStream ts)
			throws CricketCompilerException {
		String body = "";
		while (!ts.eof()) {
			String line = ts.nextLine();
			// Only a line whose first token is exactly "end" closes the body, so a name like endx
			// does not. Lines are joined with spaces, and with no end line the rest of the input
			// becomes the body.
			if ((line.startsWith("end"))
					&& ("end".equals(((Symbol) TokenStream.parse(line)[0]).name))) {
				// look deeper at actual token; if it is end, or starts with
				// "end"
				// followed by nothing, we're done.
				return body; // return that we're out of body
			}

			// if not, append what we've got to body, and continue on
			body = body + " " + line;
		}
		return body;
	}

	// take "to proc :x :y :z" call
	// return Object[] of X, Y, Z
	private Object[] getArglistFromTitle(Object[] tl)
			throws CricketCompilerException {
		Object[] result = new Object[tl.length - 2];
		for (int i = 0; i < result.length; i++) {
			// Every title item after the name must be a dotted input; anything else fails the
			// cast.
			result[i] = (DottedSymbol) tl[i + 2];
		}
		return result;
	}

	public byte[] compileString(String str) throws CricketCompilerException {
		str = str.toLowerCase();
		str = stripComments(str, ';');

		result = new Vector();
		pc = 0;

		Object[] pass2Result = pass2Body(TokenStream.parse(str));
		// No address header is written here, and pass3 appends a trailing 0 (ALLDONE_CODE) to end
		// the stream.
		Object[] pass3Result = pass3(pass2Result, true);

		byte[] newPass3Res = new byte[pass3Result.length];

		for (int i = 0; i < pass3Result.length; i++) {
			newPass3Res[i] = (byte) (Integer.parseInt(pass3Result[i].toString()) & 0xff);
		}

		return newPass3Res;
	}

	// pass two
	// take vectors from pass1, output a vector of EmitXXX instructions
	private Object[] pass2() throws CricketCompilerException {
		result = new Vector();

		// determine where to begin compiling into
		if (codeFollowsArrays) {
			// When code follows arrays, it starts at the first address past the last array.
			pc = nextArrayAddr;
		} else {
			pc = codeStart;
		}
		// if code (procedures) start above the max array, there will be
		// an invisible gap of arrays.

		// store the absolute physical address of the first proc.
		realCodeStart = pc;

		// compile each function
		Enumeration e = ufuns.elements();
		while (e.hasMoreElements()) {
			pass2Fcn((Ufun) e.nextElement());
		}

		Object[] items = new Object[result.size()];
		result.copyInto(items);
		return items;
	}

	private void pass2Fcn(Ufun ufun) throws CricketCompilerException {
		Symbol sym = ufun.sym;
		sym.nargs = ufun.nargs;
		sym.addr = pc;
		sym.outputs = ufun.outputs;
		sym.type = UFUN;

		// A procedure's first byte is its input count, and sym.addr points at that byte.
		addAndCount(new EmitTo(ufun.nargs), 1);
		args = ufun.args;
		currentUfun = ufun; // DEBUG

		try {
			// A procedure body is not top level, so a call of itself at its end is a tail call.
			toplevel = false;
			pass2Body(ufun.body);
			toplevel = true;
			// Appending stop ends every procedure, even when its body has no explicit stop or
			// output.
			pass2Funcall(Symbol.lookup("stop")); // call 'stop' to ensure fcn exit
		} catch (CricketCompilerException ce) {
			// add more specific info about the function that caused the error
			throw new CricketCompilerException(ce.getMessage() + " in "
					+ currentUfun);
		}

		if (DEBUG)
			System.out.println(ufun + " is at addr " + sym.addr);
	}

	private Object[] pass2Body(Object[] newBody) throws CricketCompilerException {
		command = true;
		// Saved and restored so that after a nested list the caller resumes at its own position in
		// its own body.
		Object[] oldBody = body;
		int oldBodyOffset = bodyOffset;
		body = newBody;
		bodyOffset = 0;
		try {
			while (bodyOffset < body.length) {
				pass2Item(body[bodyOffset++]);
			}
		} finally {
			body = oldBody;
			bodyOffset = oldBodyOffset;
		}
		Object[] items = new Object[result.size()];
		result.copyInto(items);
		return items;
	}

	// compile and add things to the stream
	private void pass2Item(Object obj) throws CricketCompilerException {
		if (DEBUG)
			System.out.println("in pass2Item " + obj);

		if (obj instanceof Integer) { // a constant (numeric literal)
			int n = ((Integer) obj).intValue();
			if (command) {
				throw new CricketCompilerException(
						"Please tell me what to do with " + n);
			}
			// Values outside 0 to 255 take the three-byte word form, high byte first: 300 becomes
			// WORD_CODE, 1, 44, and -1 becomes WORD_CODE, 255, 255.
			if (n < 0 || n > 255) { // DEBUG - this should be max_ubyte
				addAndCount(new EmitWord(n), 3);
			} else {
				addAndCount(new EmitByte(n), 2);
			}
		} else if (obj instanceof Object[]) { // a sublist (bracketed list)
			// bare lists are not allowed here
			throw new CompilerBracketException("Bracket error");
		} else if (obj instanceof DottedSymbol) { // an argument
			pass2DottedSymbol((DottedSymbol) obj);
		} else { // a plain old symbol
			pass2Symbol((Symbol) obj);
		}
	}

	private void pass2List(Object[] list) throws CricketCompilerException {
		addAndCount(new EmitOpenBracket(), 2);
		pass2Body(list);
		addAndCount(new EmitCloseBracket(), 1);
	}

	// if nargs > 0, compile them as a function call
	private void pass2Symbol(Symbol sym) throws CricketCompilerException {
		int nargs = sym.nargs;
		if (DEBUG)
			System.out.println("in pass2Symbol with " + sym
					+ "; it takes " + nargs + " args.");

        if (sym.name.equals("(")) { 
          // Handle open-paren
          if (DEBUG)
            System.out.println("Found open-paren");
          try {
            pass2Argloop(1);
          } catch (CompilerNoOutputException e) {
            throw new CricketCompilerException(e.getMessage() + " to " + sym);
          } 
          Symbol s;
          try {
            // After exactly one argument, the next item must be ")".
            s = (Symbol)body[bodyOffset++];
          } catch (ArrayIndexOutOfBoundsException e) {
            throw new CricketCompilerException("missing close parenthesis?");
          }
          if (!(s.name.equals(")"))) 
            throw new CricketCompilerException("() error");
          return;
         }

		// A negative count marks an infix operator, which cannot start an expression.
		if (nargs < 0) {
			throw new CricketCompilerException("Not enough inputs to "
					+ sym.name);
		}
		if (command) {
			if (sym.outputs)
				throw new CricketCompilerException("Error in procedure \""
						+ sym + "\", output value ignored");
		} else {
			if (!sym.outputs)
				throw new CompilerNoOutputException("Error in procedure \""
						+ sym + "\", does not output");
		}

		// step 1: gather the arguments

		// special handling for setters
		if (sym.type == SETGLOBAL) {
			// emit the address first: the getter will immediately follow the
			// setter, and we don't want to call it again

			addAndCount(new EmitByte(sym.addr), 2);

			// The address byte is already emitted, so in the byte stream the address comes first,
			// then the value, then the setglobal primitive code.
			try {
				pass2Argloop(1); // always just one arg to setters
			} catch (CompilerNoOutputException e) {
				throw new CricketCompilerException(e.getMessage() + " to "
						+ sym);
			}
		} else {
			// standard arg handler
			try {
				pass2Argloop(sym.nargs); // always an absolute #args for procedures
			} catch (CompilerNoOutputException e) {
				throw new CricketCompilerException(e.getMessage() + " to "
						+ sym);
			}
		}

		// step 2: emit the call itself
		pass2Funcall(sym);
	}

	// Resolve a dotted symbol to the index of the current function's argument
	private void pass2DottedSymbol(DottedSymbol s)
			throws CricketCompilerException {
		if (command) {
			throw new CricketCompilerException(
					"Please tell me what to do with " + s);
		}
		int i = 0;
		while (i < args.length) {
			if (((DottedSymbol) args[i]).sym.name.equalsIgnoreCase(s.sym.name)) {
				if (DEBUG)
					System.out.println("matched arg " + s);
				break;
			} else {
				i += 1;
			}
		}
		if (i < args.length) { // left us with correct offset in i
			// Inputs are numbered from the last one: with inputs :x :y :z, :x becomes 2 and :z
			// becomes 0. Matching ignores case.
			addAndCount(new EmitDottedSymbol(args.length - i - 1), 2);
			return;
		}
		throw new CricketCompilerException(s + " is not an input to "
				+ currentUfun);
	}

	// Sanity checks for arg count, and a redundant check for boundaries
	private void pass2Argloop(int nargs) throws CricketCompilerException {
		if (nargs == 0) {
			return;
		}
		boolean oldCommand = command;
		command = false;

		// sanity check arg count
		if (nargs + bodyOffset != body.length) {
			String errorString = "Invalid argument count: ";
			if (nargs + bodyOffset - body.length > 0) {
				throw new CricketCompilerException(errorString
						.concat("Not enough arguments passed"));
			}
		}
		try {
			// loop through each argument
			for (int i = 0; i < nargs; i++) {
				pass2Item(body[bodyOffset++]);
				// Running infixCheck after each argument lets an operator that follows the
				// argument take it as its left operand.
				infixCheck(); // really, a check on argument only
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new CricketCompilerException("Invalid argument count");
		}

		command = oldCommand;
	}

	// Having accumulated the args, what are we going to do with them?
	private void pass2Funcall(Symbol sym) throws CricketCompilerException {
		if (DEBUG)
			System.out.println("in pass2Funcall with " + sym);

		if (sym.type == UFUN) {
			if (tailcall(sym)) {
				addAndCount(new EmitUfuntail(sym), 2);
			} else
				addAndCount(new EmitUfuncall(sym), 2);
		} else if (sym.type == GLOBAL) {
			addAndCount(new EmitGlobal(sym.addr), 3);
		} else if (sym.type == SETGLOBAL) {
			addAndCount(new EmitSetGlobal(), 1);
		} else if (sym.special) {
			handleSpecial(sym);
		} else if (sym.type == PRIMITIVE) {
			addAndCount(new EmitPrimFuncall(sym), 1);
		} else if (sym.type == ARRAY) {
			// The size must mirror pass3, which uses the byte form below 256 and the word form
			// from 256 up.
			addAndCount(new EmitArray(sym.addr),
					(sym.addr < 256) ? 2 : 3);
		} else {
			throw new CricketCompilerException("I don't know how to " + sym);
		}
	}

	// Identify tail call situations.
	private boolean tailcall(Symbol sym) {
		boolean stringMatch = sym.name.equals(currentUfun.sym.name);
		boolean bodyEmpty = (body.length == bodyOffset);
		if (DEBUG)
			System.out.println("in tailcall:  stringMatch is " + stringMatch
					+ " bodyEmpty is " + bodyEmpty + " toplevel is " + toplevel);

		// A call counts as a tail call only when it calls the procedure being compiled, it is the
		// last item of the body, and toplevel is false.
		return !toplevel && stringMatch && bodyEmpty;
	}

	// Factoring out special handlers, so it's apparent how they differ
	private void handleSpecial(Symbol sym) throws CricketCompilerException {
		try {
			if (sym.name.equals("waituntil")) {
				handleWaituntil();
			} else if (sym.name.equals("when")) {
				handleWhen();
			} else if (sym.name.equals("loop")) {
				handleLoop();
			} else if (sym.name.equals("if")) {
				handleIf();
			} else if (sym.name.equals("repeat")) {
				handleRepeat();
			} else if (sym.name.equals("ifelse")) {
				handleIfElse();
			} else {
				throw new CricketCompilerException("Can't handle special "
						+ sym.name);
			}

			return;
		} catch (CompilerNoOutputException e) {
			throw new CricketCompilerException(e.getMessage() + " to " + sym);
		}
	}

	// ----- Begin special handlers -----
	private void handleLoop() throws CricketCompilerException {
		Object[] bodyList;

		try {
			bodyList = (Object[]) body[bodyOffset++];
		} catch (Exception e) {
			throw new CricketCompilerException(
					"Please put the action for LOOP in brackets");
		}

		pass2List(bodyList);
		addAndCount(new EmitPrimFuncall(Symbol.lookup("loop")), 1);
	}

	private void handleWaituntil() throws CricketCompilerException {
		if (DEBUG) {
			System.out.println("Handling waituntil...");

		}
		try {
			handleListThatOutputs();
		} catch (CompilerBracketException e) {
			throw new CricketCompilerException(
					"Please put the condition for WAITUNTIL in brackets");
		}
		addAndCount(new EmitPrimFuncall(Symbol.lookup("waituntil")), 1);
		if (DEBUG) {
			System.out.println("done.");

		}
	}

	// no actual argloop - this always operates on just ONE list.
	private void handleListThatOutputs() throws CricketCompilerException {
		// Compiles exactly one reporter inside the brackets and ends it with
		// CLOSE_BRACKET_TAIL_CODE instead of the normal close.
		Object[] oldBody = body;
		int oldBodyOffset = bodyOffset;
		try {
			body = (Object[]) body[bodyOffset];
		} catch (Exception e) {
			throw new CompilerBracketException();
		}
		bodyOffset = 0;
		addAndCount(new EmitOpenBracket(), 2);
		pass2Argloop(1);
		// NOTE: the close bracket here is different than
		// the normal close bracket - it doesn't auto-terminate.
		addAndCount(new EmitCloseBracketReporter(), 1);
		body = oldBody;
		// The +1 skips the bracketed list just compiled, since bodyOffset was not advanced when it
		// was read.
		bodyOffset = oldBodyOffset + 1;
	}

	private void handleIf() throws CricketCompilerException {
		try {
			// The condition is compiled as an argument, so a bracketed condition raises
			// CompilerBracketException from pass2Item.
			pass2Argloop(1);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new CricketCompilerException(
					"Please provide a condition for IF");
		} catch (CompilerBracketException e) {
			throw new CricketCompilerException(
					"Please do not put the condition for IF in brackets");
		}

		Object[] bodyList;

		try {
			bodyList = (Object[]) body[bodyOffset++];
		} catch (Exception e) {
			throw new CricketCompilerException(
					"Please put the action for IF in brackets");
		}

		pass2List(bodyList);
		addAndCount(new EmitPrimFuncall(Symbol.lookup("if")), 1);
	}

	private void handleRepeat() throws CricketCompilerException {
		try {
			pass2Argloop(1);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new CricketCompilerException(
					"Please provide a count for REPEAT");
		} catch (CompilerBracketException e) {
			throw new CricketCompilerException(
					"Please do not put the count for REPEAT in brackets");
		}

		Object[] bodyList;

		try {
			bodyList = (Object[]) body[bodyOffset++];
		} catch (Exception e) {
			throw new CricketCompilerException(
					"Please put the action for REPEAT in brackets");
		}

		pass2List(bodyList);
		addAndCount(new EmitPrimFuncall(Symbol.lookup("repeat")), 1);
	}

	private void handleIfElse() throws CricketCompilerException {
		try {
			pass2Argloop(1);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new CricketCompilerException(
					"Please provide a condition for IFELSE");
		} catch (CompilerBracketException e) {
			throw new CricketCompilerException(
					"Please do not put the condition for IFELSE in brackets");
		}

		Object[] bodyList;

		try {
			bodyList = (Object[]) body[bodyOffset++];
		} catch (Exception e) {
			throw new CricketCompilerException(
					"Please put the first action for IFELSE in brackets");
		}

		pass2List(bodyList); // first list
		try {
			bodyList = (Object[]) body[bodyOffset++];
		} catch (Exception e) {
			throw new CricketCompilerException(
					"Please put the second action for IFELSE in brackets");
		}
		pass2List(bodyList);
		addAndCount(new EmitPrimFuncall(Symbol.lookup("ifelse")), 1);
	}

	private void handleWhen() throws CricketCompilerException {
		try {
			handleListThatOutputs();
		} catch (CompilerBracketException e) {
			throw new CricketCompilerException(
					"Please put the condition for WHEN in brackets");
		}
		Object[] bodyList;
		try {
			bodyList = (Object[]) body[bodyOffset++];
		} catch (Exception e) {
			throw new CricketCompilerException(
					"Please put the action for WHEN in brackets");
		}
		pass2List(bodyList);
		addAndCount(new EmitPrimFuncall(Symbol.lookup("when")), 1);
	}

	// ----- End of special handlers -----

	// check for infix operations
	// entered after each argument has been compiled
	// ONLY deals with arguments, not commands on lists!
	private void infixCheck() throws CricketCompilerException {
		if (bodyOffset == body.length) {
			return;
		}
		if (!(body[bodyOffset] instanceof Symbol)) { // not a symbol - infix
														// impossible
			return;
		}
		// A negative input count marks an infix operator. Operators are applied left to right with
		// no precedence: for plain operands, a + b * c compiles as (a + b) * c, and each operator
		// is emitted after its right operand.
		if (((Symbol) body[bodyOffset]).nargs >= 0) {
			return;
		}
		Symbol sym = (Symbol) body[bodyOffset++]; // take it and scoot

		// admittedly, this catches the short count in a couple dif. places
		// we'll keep it
		Object infix2ndArg;
		try {
			infix2ndArg = body[bodyOffset++]; // use it and scoot
		} catch (Exception e) {
			throw new CricketCompilerException("not enough inputs to " + sym);
		}
		pass2Item(infix2ndArg);
		// get the infix arg
		pass2Funcall(sym);
		// all set; do the infix operation
		infixCheck(); // handle chained infix operators
	}

	/**
	 * The length given for each item must equal the bytes pass3 later writes for it, because pc
	 * sets the addresses stored in procedure symbols; a mismatch shifts every later call target.
	 */
	private void addAndCount(Object obj, int length)
			throws CricketCompilerException {
		result.addElement(obj);
		pc += length;

		if (DEBUG)
			System.out.println("addAndCount " + obj);
	}

	private void add(int n) {
		result.addElement(new Integer(n));
	}

	// pass three: translate the EmitXXX instructions into byte codes
	private Object[] pass3(Object[] list, boolean addZero)
			throws CricketCompilerException {
		result = new Vector();
		// list_sp is reset on each pass so brackets pair only within this compile.
		list_sp = 0;

		int i = 0;

		for (i = 0; i < list.length; i++) {
			pass3Item(list[i]);
		}

		if (addZero) {
			add(ALLDONE_CODE);
		}

		Object[] items = new Object[result.size()];
		result.copyInto(items);
		return items;
	}

	private void pass3Item(Object item) throws CricketCompilerException {
		if (item instanceof EmitByte) {
			add(BYTE_CODE);
			add(((EmitByte) item).theByte & 255);
		} else if (item instanceof EmitWord) {
			add(WORD_CODE);
			int n = ((EmitWord) item).theWord;
			add(highByte(n));
			add(lowByte(n));
		} else if (item instanceof EmitPrimFuncall) {
			add(((EmitPrimFuncall) item).sym.addr);
		} else if (item instanceof EmitUfuncall) {
			// A call is two bytes with 0x80 added to the high address byte, and a tail call uses
			// 0xc0, so call targets must stay below 0x4000 for the two forms to stay apart.
			// Example: address 0x0123 gives 0x81 0x23 here and 0xc1 0x23 as a tail call.
			add(0x80 + highByte(((EmitUfuncall) item).sym.addr));
			add(lowByte(((EmitUfuncall) item).sym.addr));
		} else if (item instanceof EmitUfuntail) {
			add(0xc0 + highByte(((EmitUfuntail) item).sym.addr));
			add(lowByte(((EmitUfuntail) item).sym.addr));
		} else if (item instanceof EmitOpenBracket) {
			add(OPEN_BRACKET_CODE);
			// The length byte is only a placeholder here; the matching close bracket overwrites
			// it. list_stack holds at most 20 open brackets, so deeper nesting overflows the
			// array.
			list_stack[list_sp++] = result.size();// offset from beginning of
													// byteCodes
			add(0); // just allocate a byte for now so everything stays aligned
		} else if (item instanceof EmitCloseBracket) {
			// Patches the placeholder with the distance from it to the close code, counting the
			// placeholder and the body but not the close code. Example: a placeholder at index 5
			// and a three-byte body give a result size of 9 here, so 4 is stored.
			int offset = list_stack[--list_sp];
			result.setElementAt(new Integer(result.size() - offset), offset);
			add(CLOSE_BRACKET_CODE);
		} else if (item instanceof EmitCloseBracketReporter) {
			// used by when, waituntil, etc
			int offset = list_stack[--list_sp];
			result.setElementAt(new Integer(result.size() - offset), offset);
			add(CLOSE_BRACKET_TAIL_CODE);
		} else if (item instanceof EmitTo) {
			// Only the low 8 bits of the input count are written.
			add(lowByte(((EmitTo) item).nargs));
		} else if (item instanceof EmitDottedSymbol) {
			add(LOCAL_ARG_CODE);
			add(((EmitDottedSymbol) item).ix);
		} else if (item instanceof EmitGlobal) {
			add(BYTE_CODE);
			add(((EmitGlobal) item).addr);
			// A global read is three bytes: the byte form of its address followed by the global
			// primitive.
			add(Symbol.lookup("global").addr); // uses prim fcn to read global
		} else if (item instanceof EmitSetGlobal) {
			add(Symbol.lookup("setglobal").addr);
		} else if (item instanceof EmitArray) {
			int addr = ((EmitArray) item).addr;
			if (addr < 256) {
				add(BYTE_CODE);
				add(addr);
			} else {
				add(WORD_CODE);
				add(highByte(addr)); // alter for endian? DEBUG
				add(lowByte(addr));
			}
		} else {
			throw new CricketCompilerException("Found unrecognized object "
					+ item + " in pass3Item");
		}
	}

	/**
	 * Example: 0x1234 gives 0x12 here and 0x34 from lowByte.
	 */
	private int highByte(int i) {
		return ((i >> 8) & 255);
	}

	private int lowByte(int i) {
		return (i & 255);
	}

	/**
	 * Both bounds are inclusive: codeStart 0x100 and codeEnd 0x1ff give 256 bytes.
	 */
	public int codeBufferSize() {
		// size of available code space
		return codeEnd - codeStart + 1;
	}

	public int codeSize() {
		// total number of bytes in menu
		return menuStart - codeStart + 1;
	}

	// TODO move to some sort of StringUtil
	// remove everything from the delimiter up to the next newline,
	// then rejoin the remaining portions
	String stripComments(String s, char delim) {
		StringBuffer newCode = new StringBuffer(s.length());
		String[] splitString = null;
		
		if (DEBUG) {
			System.out.println("Splitting on \"" + delim + "([^\\n]*)" + "\\n\"");
		}

		// Removes each ';' through its newline, so only a comment ended by a newline is removed;
		// the pieces are rejoined, each followed by a newline.
		splitString = s.split(delim + "([^\\n]*)" + "\\n");
		
		if (DEBUG) {
			System.out.println("String was split into " + splitString.length + " strings.");
		}

		for (int i = 0; i < splitString.length; i++) {
			newCode.append(splitString[i] + "\n");
		}
		
		if (DEBUG) {
			System.out.println("Result code is: \n*****\n" + newCode.toString() + "\n*****\n");
		}
		
		return newCode.toString();
	}

}
