import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes the R class of an AAR from its R.txt (an AAR's classes.jar holds none): args R.txt, package,
 * source folder. Each resource gets an id of its own under package id 0x7e (the app's are 0x7f);
 * styleable arrays and indexes stay as R.txt gives them.
 */
public class LibraryR {
    public static void main(String[] args) throws Exception {
        Map<String, StringBuilder> types = new TreeMap<>();
        int next = 0;
        for (String line : Files.readAllLines(Path.of(args[0]))) {
            String[] p = line.split(" ", 4);
            if (p.length < 4) continue;
            String value = p[1].equals("styleable") ? p[3] : String.format("0x7e%06x", ++next);
            types.computeIfAbsent(p[1], t -> new StringBuilder()).append("        public static ")
                    .append(p[0]).append(' ').append(p[2]).append(" = ").append(value).append(";\n");
        }
        StringBuilder java = new StringBuilder("package " + args[1] + ";\n\npublic final class R {\n");
        types.forEach((type, fields) ->
                java.append("    public static final class ").append(type).append(" {\n").append(fields).append("    }\n"));
        Path out = Path.of(args[2], args[1].replace('.', '/'), "R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, java.append("}\n"));
    }
}
