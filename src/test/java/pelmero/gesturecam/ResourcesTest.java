/*
 * Scans the main sources and stubs for R.<type>.<name> references, collecting each as type/name.
 * It then checks that the id resolved from the app's resources equals the constant committed in
 * each of three R classes. A reference whose committed number drifts from the compiled one fails,
 * with the reference and the class named in the message.
 */
package pelmero.gesturecam;

import static org.junit.Assert.*;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    /**
     * Only the listed resource types match. The word boundary stops matches inside longer
     * identifiers that end in R.
     */
    private static final Pattern USE =
            Pattern.compile("\\bR\\.(layout|string|array|drawable|id|dimen|anim|raw|xml|menu)\\.(\\w+)");
    private static final String[] R_CLASSES =
            {"pelmero.gesturecam.R", "pelmero.actionsnap.base.R", "pelmero.steply.R"};

    @Test
    public void everyResourceTheCodeNamesHasTheNumberOfTheCommittedR() throws Exception {
        TreeSet<String> uses = new TreeSet<String>();
        List<Path> sources;
        // The paths are relative, so the test must run from the module directory. The try block
        // closes both directory walks.
        try (Stream<Path> files = Stream.concat(Files.walk(Paths.get("src/main/java")), Files.walk(Paths.get("stubs")))) {
            // Path.endsWith compares whole name elements, so only files named exactly R.java are
            // skipped, keeping their declarations from counting as uses.
            sources = files.filter(p -> p.toString().endsWith(".java") && !p.endsWith("R.java"))
                    .collect(Collectors.toList());
        }
        for (Path source : sources) {
            Matcher m = USE.matcher(new String(Files.readAllBytes(source), "UTF-8"));
            while (m.find()) {
                uses.add(m.group(1) + "/" + m.group(2));
            }
        }
        // A floor of more than 100 uses stops an empty scan from passing with nothing checked.
        assertTrue(uses.size() > 100);

        Resources res = RuntimeEnvironment.getApplication().getResources();
        for (String use : uses) {
            String[] typeName = use.split("/");
            // getIdentifier returns 0 for an unknown name, and that 0 fails against any nonzero
            // committed constant.
            int compiled = res.getIdentifier(typeName[1], typeName[0], "pelmero.gesturecam");
            for (String r : R_CLASSES) {
                // Reflection on the nested class, such as R$string. A missing field throws, which
                // fails the test.
                int committed = Class.forName(r + "$" + typeName[0]).getField(typeName[1]).getInt(null);
                assertEquals(use + " in " + r, committed, compiled);
            }
        }
    }
}
