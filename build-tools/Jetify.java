// Build step (run by android-prepare.sh with ASM on the class path): MaterialEditText 2.1.4 extends the old
// support library's AppCompat text views; this rewrites those references in its classes.jar to the AndroidX
// classes of the same name and constructors, so the field runs on the AndroidX AppCompat the app uses.
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;

public class Jetify {
    /**
     * Takes the jar path as the only argument and writes the rewritten copy beside it as
     * "<jar>.new". The original is replaced only once every entry has been copied, so a failure
     * part-way leaves the old jar untouched.
     */
    public static void main(String[] args) throws Exception {
        // Keys and values are internal names with slashes, the form class files use, not dotted
        // Java names.
        Map<String, String> names = new HashMap<>();
        names.put("android/support/v7/widget/AppCompatEditText", "androidx/appcompat/widget/AppCompatEditText");
        names.put("android/support/v7/widget/AppCompatAutoCompleteTextView", "androidx/appcompat/widget/AppCompatAutoCompleteTextView");
        names.put("android/support/v7/widget/AppCompatMultiAutoCompleteTextView", "androidx/appcompat/widget/AppCompatMultiAutoCompleteTextView");
        names.put("android/support/annotation/NonNull", "androidx/annotation/NonNull");
        names.put("android/support/annotation/Nullable", "androidx/annotation/Nullable");
        names.put("android/support/annotation/DrawableRes", "androidx/annotation/DrawableRes");
        // Only these exact type names are renamed; every other reference in the classes is left as
        // it is.
        SimpleRemapper remapper = new SimpleRemapper(names);
        Path jar = Paths.get(args[0]);
        Path out = Paths.get(args[0] + ".new");
        try (ZipFile in = new ZipFile(jar.toFile());
             ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(out))) {
            Enumeration<? extends ZipEntry> entries = in.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                byte[] bytes;
                // Each entry is read fully into memory, because ClassReader needs the whole class
                // bytes.
                try (InputStream stream = in.getInputStream(entry)) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    stream.transferTo(buffer);
                    bytes = buffer.toByteArray();
                }
                // Only class files are rewritten; every other entry is copied with its bytes
                // unchanged.
                if (entry.getName().endsWith(".class")) {
                    ClassReader reader = new ClassReader(bytes);
                    // Flags 0 recompute neither frames nor stack sizes; renaming types leaves both
                    // valid, since ClassRemapper renames frame types too.
                    ClassWriter writer = new ClassWriter(0);
                    reader.accept(new ClassRemapper(writer, remapper), 0);
                    bytes = writer.toByteArray();
                }
                // Only the entry name is carried over, so times and compression fall back to the
                // ZipOutputStream defaults.
                zip.putNextEntry(new ZipEntry(entry.getName()));
                zip.write(bytes);
                zip.closeEntry();
            }
        }
        // This runs after the try block has closed both archives, so the new jar is complete
        // before it overwrites the old one.
        Files.move(out, jar, StandardCopyOption.REPLACE_EXISTING);
    }
}
