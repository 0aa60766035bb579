import java.io.File;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.PolyglotException;
import org.graalvm.polyglot.Source;

/**
 * Plays the part of a polyglot launcher: each --name=value argument becomes a polyglot option, and
 * the last argument is the guest program's file.
 */
public class Launcher {
    public static void main(String[] args) throws Exception {
        Context.Builder builder = Context.newBuilder();
        for (int i = 0; i < args.length - 1; i++) {
            String[] option = args[i].substring(2).split("=", 2);
            builder.option(option[0], option[1]);
        }
        File program = new File(args[args.length - 1]);
        try (Context context = builder.build()) {
            context.eval(Source.newBuilder(Source.findLanguage(program), program).build());
        } catch (PolyglotException ex) {
            System.err.println(ex.getMessage());
            System.exit(ex.isExit() ? ex.getExitStatus() : 1);
        }
    }
}
