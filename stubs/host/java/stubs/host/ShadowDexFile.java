// Host stand-in, not app code: a Robolectric shadow of dalvik.system.DexFile. On a device
// HandlerFactor opens the APK as a DexFile and walks entries() to find the message processors;
// on the host there is no dex file, so entries() lists the app's compiled classes
// (com/galnovex/u8/ece/utu/**.class) found on the class path, directories and jars alike.
// Registered with shadows=stubs.host.ShadowDexFile in robolectric.properties.
package stubs.host;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import dalvik.system.DexFile;

@Implements(DexFile.class)
public class ShadowDexFile {

	static final String APP_PACKAGE_PATH = "com/galnovex/u8/ece/utu/";

	// new DexFile(String) hands on to this constructor, whose last parameter is a hidden type
	@Implementation
	protected void __constructor__(String fileName, ClassLoader loader,
			@ClassName("[Ldalvik.system.DexPathList$Element;") Object elements) {
	}

	/**
	 * Lists only the app's classes on the class path, sorted by name. DexFile lists every class in
	 * the dex it opened, and its constructor throws IOException when the file cannot be opened.
	 * This shadow's constructor opens nothing and never throws.
	 */
	@Implementation
	protected Enumeration<String> entries() {
		return Collections.enumeration(listAppClasses());
	}

	static Set<String> listAppClasses() {
		Set<String> names = new TreeSet<String>();
		for (URL root : findRoots()) {
			try {
				if ("file".equals(root.getProtocol())) {
					File dir = new File(root.toURI());
					scanDirectory(dir, APP_PACKAGE_PATH, names);
				} else if ("jar".equals(root.getProtocol())) {
					scanJar(root, names);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
		return names;
	}

	private static Set<URL> findRoots() {
		Set<URL> roots = new LinkedHashSet<URL>();
		ClassLoader[] loaders = new ClassLoader[] { ShadowDexFile.class.getClassLoader(),
				Thread.currentThread().getContextClassLoader(), ClassLoader.getSystemClassLoader() };
		for (ClassLoader loader : loaders) {
			if (loader == null) {
				continue;
			}
			try {
				// the package directory finds class directories and jars with directory entries,
				// the generated R class also finds jars without them
				Enumeration<URL> urls = loader.getResources(APP_PACKAGE_PATH.substring(0, APP_PACKAGE_PATH.length() - 1));
				while (urls.hasMoreElements()) {
					roots.add(urls.nextElement());
				}
				urls = loader.getResources(APP_PACKAGE_PATH + "R.class");
				while (urls.hasMoreElements()) {
					URL url = urls.nextElement();
					if ("jar".equals(url.getProtocol())) {
						roots.add(url);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return roots;
	}

	private static void scanDirectory(File dir, String path, Set<String> names) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				scanDirectory(file, path + file.getName() + "/", names);
			} else {
				addClassName(path + file.getName(), names);
			}
		}
	}

	private static void scanJar(URL url, Set<String> names) throws IOException {
		JarURLConnection connection = (JarURLConnection) url.openConnection();
		connection.setUseCaches(false);
		JarFile jar = connection.getJarFile();
		try {
			Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements()) {
				String name = entries.nextElement().getName();
				if (name.startsWith(APP_PACKAGE_PATH)) {
					addClassName(name, names);
				}
			}
		} finally {
			jar.close();
		}
	}

	private static void addClassName(String path, Set<String> names) {
		if (path.endsWith(".class") && !path.endsWith("package-info.class")) {
			names.add(path.substring(0, path.length() - ".class".length()).replace('/', '.'));
		}
	}
}
