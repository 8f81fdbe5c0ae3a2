/*
 * A recursive-descent parser with one character of lookahead that reads the Property*Map text
 * format and reports what it finds to a PropertyReaderHandler. The handler gets start and end
 * events, each name and each value, and paired events for lists, maps and objects. The static
 * readProperties methods create the parser, give the handler a reference to it, and run parse. The
 * parse methods share lookahead, eof, position and buffer as their cursor state. The file entry
 * point closes the stream it opened, because close() here leaves the source to its owner.
 */
package com.garderen.hpd.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Date;

/**
 * Reads and parses the Property*Map ASCII format, which maps from a string
 * to a simple object, and allows multiple values per key.  e.g.
 * <pre>
 * foo="some string"
 * bar=@Date(187492481924L)
 * bar=@Date(88837277733L)
 * baz=["a"]
 * </pre>
 * <p/>
 * The Property*Map ASCII format is somewhat similar to JSON, however
 * the format is not the same.
 * <p/>
 * <pre>
 * expr            ::= nameValPair*
 * nameValPair     ::= name ws* '=' ws* val
 * name            = IDENT
 * IDENT           = [$A-Za-z_][$A-Za-z_0-9]*
 * val             ::= ( string | list | map | num | null | bool | object )
 * whitespace      ::= (SPACE | TAB | COMMENT)*
 * string          = '"' (JAVA_CHAR | '\' ANY)* '"'
 * list            ::= '[' val whitespace* ( ',' whitespace* val)* ']'
 * map             ::= '{' val whitespace* '=>' whitespace* val whitespace* (','  whitespace*  val  whitespace* '=>' whitespace* val whitespace* )* '}'
 * object          ::= '@' name '(' val* ')'
 * num             = JAVA_LONG | JAVA_INT
 * null            = "null"
 * bool            ::= "true",|"false"
 * JAVA_CHAR       = same as the Java language
 * JAVA_INT        = DIGIT+
 * JAVA_LONG       = JAVA_INT ('L' | 'D')
 * DIGIT           = [0-9]
 * ALPHA_STRING    = [a-zA-Z]+
 * COMMENT         = '#' [^\r\n]*  (i.e. '#' until end of line)
 * </pre>
 */
public class PropertyReader {

    private final Reader reader;

    /**
     * The character under the cursor. It starts as a space (see the constructor), so the first
     * whitespace() call skips it and reads the first real character.
     */
    private char lookahead;
    /**
     * Counts the read calls made, including the one that hits end of input. It is used as the
     * error offset in ParseException.
     */
    private int position;
    /**
     * Once set, nextChar stops reading and lookahead keeps its last character, so every check of
     * lookahead must first test eof.
     */
    private boolean eof;
    /**
     * Scratch text for names, numbers and strings. Each of those steps starts a new builder.
     */
    private StringBuilder buffer;
    private final PropertyReaderHandler cb;

    /**
     * Wraps the target in a default PropertyReaderHandler.
     */
    public static void readProperties(Object target, File f) throws IOException, ParseException {
        readProperties(new PropertyReaderHandler(target), f);
    }

    public static void readProperties(PropertyReaderHandler handler, File f)
            throws IOException, ParseException {

        InputStreamReader isr = fromFile(f);
        try {
            readProperties(handler, isr);
        }
        finally {
            isr.close();
        }
    }

    public static void readProperties(PropertyReaderHandler handler, Reader source)
            throws IOException, ParseException {

        PropertyReader reader = new PropertyReader(source, handler);
        // The handler gets the reader before parsing starts, so it can report its own errors
        // through parseException.
        handler.setPropertyReader(reader);
        try {
            reader.parse();
        }
        finally {
            reader.close();
        }
    }

    private PropertyReader(Reader source, PropertyReaderHandler handler) {
        reader = source;
        lookahead = ' ';
        position = 0;
        eof = false;
        buffer = new StringBuilder();
        cb = handler;
    }

    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    private static InputStreamReader fromFile(File f) throws FileNotFoundException {
        try {
            return new InputStreamReader(new BufferedInputStream(new FileInputStream(f)), "UTF-8");
        }
        catch (UnsupportedEncodingException ex) {
            throw new RuntimeException("UTF-8 not supported");
        }
    }

    /**
     * If a pair throws, cb.end() is not called.
     */
    public void parse() throws IOException, ParseException {
        cb.start();
        while (!eof) {
            parseNameValPair();
        }
        cb.end();
    }

    public void parseException(String msg) throws ParseException {
        throw new ParseException(msg, position);
    }

    public void close() {
        // the underlying reader is left for its owner to close
    }

    /**
     * Loops so that a comment followed by more whitespace or more comments is all skipped. The
     * line break left after a comment is eaten on the next pass as whitespace.
     */
    private void whitespace() throws IOException {
        while (true) {
            if (!eof && Character.isWhitespace(lookahead)) {
                nextChar();
            }
            else if (!eof && lookahead == '#') {
                while (!eof && lookahead != '\n' && lookahead != '\r') {
                    nextChar();
                }
            }
            else {
                break;
            }
        }
    }

    private void checkEof() throws ParseException {
        if (eof) {
            parseException("Unexpected EOF");
        }
    }

    private void checkEof(char c) throws ParseException {
        if (eof) {
            parseException("Unexpected EOF while looking for " + c);
        }
    }

    private void nextChar() throws IOException {
        if (!eof) {
            int ch = reader.read();
            if (ch == -1) {
                eof = true;
            }
            else {
                lookahead = (char) ch;
            }
            ++position;
        }
    }

    /**
     * Checks eof first, because a stale lookahead could otherwise match c after input has ended.
     */
    private void expect(char c) throws IOException, ParseException {
        checkEof(c);
        if (lookahead == c) {
            nextChar();
        }
        else {
            parseException("Expected " + c + " but got " + lookahead);
        }
    }

    /**
     * Matches one character at a time. For example, "nuLL" fails at the third character with
     * "Expected l but got L".
     */
    private void expect(String s) throws IOException, ParseException {
        for (int i = 0; i < s.length(); ++i) {
            expect(s.charAt(i));
        }
    }

    /**
     * The comma is optional here, so lists, maps and objects also accept items with no comma
     * between them, e.g. [1 2].
     */
    private boolean maybe(char c) throws IOException {
        boolean foundChar = false;
        if (!eof && lookahead == c) {
            foundChar = true;
            nextChar();
        }
        return foundChar;
    }

    private void parseNameValPair() throws IOException, ParseException {
        whitespace();
        // Input that ends after whitespace or a comment ends the loop in parse without an error.
        if (!eof) {
            parseName();
            whitespace();
            expect('=');
            whitespace();
            parseVal();
        }
    }

    /**
     * The first character is taken as it is. Later ones are added while
     * Character.isJavaIdentifierPart holds, so "foo=1" gives the name "foo" and leaves '=' in
     * lookahead. parseObject also uses this for the type name.
     */
    private void parseName() throws IOException, ParseException {
        buffer = new StringBuilder();
        do {
            buffer.append(lookahead);
            nextChar();
        }
        while (!eof && Character.isJavaIdentifierPart(lookahead));
        cb.handleName(buffer.toString());
    }

    /**
     * Chooses the branch from the first character only. 'n', 't' and 'f' commit to null, true or
     * false, so "nope" fails inside expect.
     */
    private void parseVal() throws IOException, ParseException {
        if (lookahead == '"') {
            parseString();
        }
        else if (lookahead == '[') {
            parseList();
        }
        else if (lookahead == '{') {
            parseMap();
        }
        else if (lookahead == '@') {
            parseObject();
        }
        else if (Character.isDigit(lookahead) || lookahead == '-') {
            parseNum();
        }
        else if (lookahead == 'n') {
            parseNull();
        }
        else if (lookahead == 't') {
            parseTrue();
        }
        else if (lookahead == 'f') {
            parseFalse();
        }
        else {
            parseException("Unexpected character: " + lookahead);
        }
    }

    private void parseNull() throws IOException, ParseException {
        expect("null");
        cb.handleVal(null);
    }

    private void parseTrue() throws IOException, ParseException {
        expect("true");
        cb.handleVal(Boolean.TRUE);
    }

    private void parseFalse() throws IOException, ParseException {
        expect("false");
        cb.handleVal(Boolean.FALSE);
    }

    /**
     * The digits are collected, then the suffix picks the type. "42L" gives Long 42, "1000D" gives
     * a Date at 1000 ms, and "-5" gives Integer -5. With no suffix, a value outside int range
     * makes Integer.valueOf throw NumberFormatException rather than ParseException.
     */
    private void parseNum() throws IOException, ParseException {
        buffer = new StringBuilder();
        do {
            buffer.append(lookahead);
            nextChar();
        }
        while (!eof && Character.isDigit(lookahead));
        if (lookahead == 'L') {
            nextChar();
            cb.handleVal(Long.valueOf(buffer.toString()));
        }
        else if (lookahead == 'D') {
            nextChar();
            cb.handleVal(new Date(Long.parseLong(buffer.toString())));
        }
        else {
            cb.handleVal(Integer.valueOf(buffer.toString()));
        }
    }

    /**
     * No escape is translated: a backslash only makes the next character literal. So "a\"b" yields
     * a"b, and "\n" yields the letter n.
     */
    private void parseString() throws IOException, ParseException {

        buffer = new StringBuilder();
        expect('"');
        while (!eof && lookahead != '"') {

            // a backslash takes the next character literally
            if (lookahead == '\\') {
                // This consumes the backslash. The character after it is appended, and nextChar
                // below moves past it, so an escaped quote does not end the loop.
                expect('\\');
                checkEof();
                buffer.append(lookahead);
            }
            else {
                buffer.append(lookahead);
            }
            nextChar();
        }
        // For an unterminated string, this fails with the EOF message for '"'.
        expect('"');
        cb.handleVal(buffer.toString());
    }

    private void parseList() throws IOException, ParseException {
        // Each element is reported through handleVal between startCollection and endCollection.
        // Nested values send their own events in between.
        cb.startCollection();
        expect('[');
        whitespace();
        while (!eof && lookahead != ']') {
            whitespace();
            parseVal();
            whitespace();
            maybe(',');
            whitespace();
        }
        whitespace();
        expect(']');
        cb.endCollection();
    }

    private void parseMap() throws IOException, ParseException {
        expect('{');
        // Keys and values reach the handler as alternating handleVal calls. Each pair needs "=>"
        // between them, and the handler does the pairing.
        cb.startMap();
        whitespace();
        while (!eof && lookahead != '}') {
            whitespace();
            parseVal();
            whitespace();
            expect("=>");
            whitespace();
            parseVal();
            whitespace();
            maybe(',');
            whitespace();
        }
        whitespace();
        expect('}');
        cb.endMap();
    }

    private void parseObject() throws IOException, ParseException {
        expect('@');
        cb.startObject();
        parseName();
        whitespace();
        expect('(');
        whitespace();
        while (!eof && lookahead != ')') {
            whitespace();
            parseVal();
            whitespace();
            maybe(',');
            whitespace();
        }
        whitespace();
        expect(')');
        cb.endObject();
    }
}
