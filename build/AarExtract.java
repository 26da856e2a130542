/*
 * Walks each .aar in IN and streams its classes.jar and libs jars, without unpacking them to disk,
 * into unpackJar, which writes only their .class entries under OUT and creates package folders on
 * the way. A class path seen twice is overwritten by the later jar, so the order of listFiles and
 * of each AAR's entries decides which copy stays.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build helper: Maven puts no AAR on a class path, so this unpacks the classes.jar (and libs/*.jar)
 * of every AAR in IN into the class folder OUT.
 * Usage: java build/AarExtract.java OUT IN
 */
public class AarExtract {

	public static void main(String[] args) throws IOException {
		File fileOut = new File(args[0]);
		File[] arrayAar = new File(args[1]).listFiles((dir, name) -> name.endsWith(".aar"));
		// A missing or unreadable IN gives null here, and the run ends with nothing written.
		if (arrayAar == null) {
			return;
		}
		for (File fileAar : arrayAar) {
			try (ZipFile zipAar = new ZipFile(fileAar)) {
				Enumeration<? extends ZipEntry> entries = zipAar.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					String strName = entry.getName();
					if (strName.equals("classes.jar") || (strName.startsWith("libs/") && strName.endsWith(".jar"))) {
						unpackJar(zipAar.getInputStream(entry), fileOut.toPath());
					}
				}
			}
		}
	}

	private static void unpackJar(InputStream in, Path pathOut) throws IOException {
		try (ZipInputStream zipJar = new ZipInputStream(in)) {
			ZipEntry entry;
			while ((entry = zipJar.getNextEntry()) != null) {
				if (entry.isDirectory() || !entry.getName().endsWith(".class")) {
					continue;
				}
				Path pathClass = pathOut.resolve(entry.getName()).normalize();
				// Entry names are resolved against OUT and normalised; a name that leads outside
				// OUT, such as ../A.class, is skipped.
				if (!pathClass.startsWith(pathOut)) {
					continue;
				}
				Files.createDirectories(pathClass.getParent());
				Files.copy(zipJar, pathClass, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
