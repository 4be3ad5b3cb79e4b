// Build tool: rewrites the old support-library names in a jar's classes to their androidx names,
// as Gradle's Jetifier does, so that ucrop links against androidx appcompat.
// Usage: java -cp <asm jars> build/Jetify.java in.jar out.jar
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/**
 * Copies a jar entry by entry into a new one. Each .class entry passes through ASM with a remapper
 * that rewrites matching internal names, and every other entry is copied byte for byte.
 */
public class Jetify {
    /** Old name or package prefix to its androidx counterpart. */
    static final Map<String, String> NAMES = Map.of(
            "android/support/annotation/", "androidx/annotation/",
            "android/support/v4/app/Fragment", "androidx/fragment/app/Fragment",
            "android/support/v4/content/ContextCompat", "androidx/core/content/ContextCompat",
            "android/support/v7/app/", "androidx/appcompat/app/",
            "android/support/v7/widget/Toolbar", "androidx/appcompat/widget/Toolbar");

    /**
     * Takes the input jar path in args[0] and the output jar path in args[1].
     */
    public static void main(String[] args) throws Exception {
        Remapper remapper = new Remapper() {
            @Override
            public String map(String name) {
                // No key here is a prefix of another, so at most one entry matches and the
                // unspecified iteration order of Map.of does not matter. A match keeps the rest of
                // the name, e.g. android/support/v7/app/AppCompatActivity becomes
                // androidx/appcompat/app/AppCompatActivity.
                for (Map.Entry<String, String> e : NAMES.entrySet()) {
                    if (name.startsWith(e.getKey())) {
                        return e.getValue() + name.substring(e.getKey().length());
                    }
                }
                // Names that match no key come back unchanged.
                return name;
            }
        };
        try (JarFile in = new JarFile(args[0]);
             JarOutputStream out = new JarOutputStream(new FileOutputStream(args[1]))) {
            for (Enumeration<JarEntry> entries = in.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                byte[] data = in.getInputStream(entry).readAllBytes();
                if (entry.getName().endsWith(".class")) {
                    // With flags 0 the writer computes no frames or stack sizes but reuses the
                    // ones it read, which stay valid because only names change.
                    ClassWriter writer = new ClassWriter(0);
                    new ClassReader(data).accept(new ClassRemapper(writer, remapper), 0);
                    data = writer.toByteArray();
                }
                // The fresh entry carries only the name, so the original entry's time and
                // compression are not copied.
                out.putNextEntry(new JarEntry(entry.getName()));
                out.write(data);
                out.closeEntry();
            }
        }
    }
}
