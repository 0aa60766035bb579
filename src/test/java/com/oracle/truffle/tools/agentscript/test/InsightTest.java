/*
 * Tests the Insight instrument end to end. Each test writes a JavaScript insight script to a
 * temporary file, builds a fresh Context with that file as an option value, evaluates PROGRAM and
 * compares everything printed to out. Hooks registered with insight.on observe or change the
 * guest, so expected output mixes hook lines with the guest's own "body" and result lines. The
 * last test depends on SymbolsInstrument and sets its static failure field.
 */
package com.oracle.truffle.tools.agentscript.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Engine;
import org.graalvm.polyglot.PolyglotException;
import org.graalvm.polyglot.Source;
import org.graalvm.tools.insight.Insight;
import org.junit.Test;

public class InsightTest {
    /**
     * The guest source is 16+17+16+2+13 = 64 characters, the length the source hook reports; run
     * unhooked, it prints body then 3.
     */
    private static final String PROGRAM = "function f(a) {\n  print('body');\n  return a + 2;\n}\nprint(f(1));\n";

    /**
     * JUnit 4 builds a new instance for each test method, so every test starts with an empty
     * buffer that all runs and engines append to.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private static String scriptFile(String script) throws Exception {
        Path file = Files.createTempFile("insight", ".js");
        // The file is removed only when the JVM exits, so it stays readable for the whole context
        // lifetime.
        file.toFile().deleteOnExit();
        return Files.writeString(file, script).toString();
    }

    private String run(String option, String file) {
        // Try-with-resources closes the context before out is read, so close hooks have already
        // printed.
        try (Context context = Context.newBuilder().out(out).allowExperimentalOptions(true).option(option, file).build()) {
            context.eval(Source.create("js", PROGRAM));
        }
        return out.toString();
    }

    private String run(String script) throws Exception {
        return run(Insight.ID, scriptFile(script));
    }

    @Test
    public void sourceHookSeesTheGuestButNotTheScript() throws Exception {
        // Only the guest source triggers the hook, not the insight script itself, so exactly one
        // line precedes the program output.
        String script = "insight.on('source', s => print(s.name + ' ' + s.language + ' ' + s.uri.endsWith(s.name) + ' ' + s.characters.length));";
        assertEquals("Unnamed js true 64\nbody\n3\n", run(script));
    }

    @Test
    public void enterHookReadsTheNodeAndWritesTheFrame() throws Exception {
        String script = "insight.on('enter', (ctx, frame) => {\n" +
                        "  if (ctx.name === 'f') {\n" +
                        "    print(`${ctx.name} ${ctx.line}:${ctx.column} ${ctx.characters} ${ctx.source.name} [${Object.keys(ctx)}] a=${frame.a}`);\n" +
                        "    frame.a = 40;\n" +
                        "  }\n" +
                        "}, { statements: true });";
        // With statements: true the hook fires before each statement of f, and frame.a = 40 set at
        // the first makes return a + 2 yield 42 instead of 3.
        assertEquals("f 2:3 print('body') Unnamed [name,source,characters,line,column,returnNow,returnValue] a=1\nbody\n" +
                        "f 3:3 return a + 2; Unnamed [name,source,characters,line,column,returnNow,returnValue] a=40\n42\n", run(script));
    }

    @Test
    public void returnHookGetsTheReturnValue() throws Exception {
        String script = "insight.on('return', (ctx, frame) => { if (ctx.name === 'f') print('f returned ' + ctx.returnValue(frame)); }, { roots: true });";
        // With roots: true the hook fires once per call of f, printing 3 before the top-level
        // print does.
        assertEquals("body\nf returned 3\n3\n", run(script));
    }

    @Test
    public void returnNowSkipsTheBody() throws Exception {
        String script = "insight.on('enter', ctx => { if (ctx.name === 'f') ctx.returnNow(42); }, { roots: true });";
        // Calling returnNow on entry ends f with 42 before its body runs, so body is never
        // printed.
        assertEquals("42\n", run(script));
    }

    @Test
    public void unknownTypeIsARuntimeErrorTheScriptCanCatch() throws Exception {
        String script = "try { insight.on('exit', () => 1); } catch (e) { print(e.message); }\ninsight.on('exit', () => 1);";
        try {
            run(script);
            fail();
        } catch (PolyglotException ex) {
            // The first call is caught in the script and its message printed; the second escapes
            // as a non-exit PolyglotException with the same text.
            String message = "Unknown event type 'exit'. Known types are: source, enter, return, close";
            assertEquals(message + "\n", out.toString());
            assertEquals(message, ex.getMessage());
            assertFalse(ex.isExit());
        }
    }

    @Test
    public void unreadableScriptExits() {
        try {
            // A missing script file makes the instrument exit with status 1 and a message naming
            // the path.
            run(Insight.ID, "/no/such/insight.js");
            fail();
        } catch (PolyglotException ex) {
            assertTrue(ex.isExit());
            assertEquals(1, ex.getExitStatus());
            assertTrue(ex.getMessage(), ex.getMessage().contains("/no/such/insight.js"));
        }
    }

    @Test
    public void deprecatedAgentScriptOption() throws Exception {
        assertEquals("Unnamed\nbody\n3\n", run("agentscript", scriptFile("insight.on('source', s => print(s.name));")));
    }

    @Test
    public void closeHookRunsWhenTheContextCloses() throws Exception {
        // Entered roots are the top-level program and f, so calls is 2, printed only at close
        // after the guest output.
        String script = "let calls = 0;\ninsight.on('enter', () => calls++, { roots: true });\ninsight.on('close', () => print(calls + ' calls'));";
        assertEquals("body\n3\n2 calls\n", run(script));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void serviceRunsInRunningContextsUntilClosed() throws Exception {
        try (Engine engine = Engine.newBuilder().out(out).build();
                        Context first = Context.newBuilder().engine(engine).build();
                        Context second = Context.newBuilder().engine(engine).build()) {
            first.eval("js", "var name = 'first'; function f() {}");
            second.eval("js", "var name = 'second'; function f() {}");
            Function<Source, AutoCloseable> service = engine.getInstruments().get(Insight.ID).lookup(Function.class);
            // Applying the service installs the script in every context already on the engine;
            // each copy reads its own context's global name.
            AutoCloseable handle = service.apply(Source.create("js", "insight.on('enter', ctx => print(name + ' ' + ctx.name), { roots: true });"));
            first.eval("js", "f()");
            second.eval("js", "f()");
            // Closing the handle removes the hooks, so the next f() adds nothing.
            handle.close();
            first.eval("js", "f()");
        }
        assertEquals("first :program\nfirst f\nsecond :program\nsecond f\n", out.toString());
    }

    @Test
    public void symbolProvidersAddParameters() throws Exception {
        assertEquals("42 forty-two\nbody\n3\n", run("print(answer + ' ' + text);"));
        // A non-null failure makes the provider throw, and its message becomes the
        // PolyglotException message; finally resets the shared static for later tests.
        SymbolsInstrument.failure = "no symbols";
        try {
            run("print('unreachable');");
            fail();
        } catch (PolyglotException ex) {
            assertEquals("no symbols", ex.getMessage());
        } finally {
            SymbolsInstrument.failure = null;
        }
    }
}
