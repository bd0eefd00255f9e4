/*
 * Checks how wdsProps.properties settings are read, loading this package's classes through a new
 * class loader for each case. Each case therefore sees its own properties file and fresh static
 * state, including the fetcher singleton. The call helper invokes members by reflection and
 * unwraps InvocationTargetException, so assertThrows sees the exception that was really thrown.
 */
package com.vallevel.thirdparty.tata.wds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class WdsEnvironmentTest {

	/**
	 * Loads the named class of this package in a class loader of its own that serves the given
	 * text as wdsProps.properties, so each case gets its own file and its own singleton.
	 */
	static Class<?> isolated(String props, String className) throws Exception {
		Path dir = Files.createTempDirectory("wds");
		// Properties.load(InputStream) reads ISO-8859-1, so the text is encoded the same way.
		Files.write(dir.resolve(WdsEnvironment.envPropsFileName), props.getBytes("ISO-8859-1"));
		// The temp directory comes first, so its properties file is found; the second entry is
		// where the package's compiled classes live, so they can be defined again.
		URL[] urls = { dir.toUri().toURL(), WdsEnvironment.class.getProtectionDomain().getCodeSource().getLocation() };
		ClassLoader loader = new URLClassLoader(urls, WdsEnvironment.class.getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				Class<?> c = findLoadedClass(name);
				// Only this package's classes are loaded child-first, while JUnit and library
				// types come from the parent and stay shared; findLoadedClass stops a class from
				// being defined twice.
				if (c == null && name.startsWith(WdsEnvironment.class.getPackage().getName())) {
					c = findClass(name);
				}
				return c != null ? c : super.loadClass(name, resolve);
			}

			@Override
			public URL getResource(String name) {
				// The temp directory's resource wins over the properties file on the test class
				// path.
				URL url = findResource(name);
				return url != null ? url : super.getResource(name);
			}
		};
		return loader.loadClass(WdsEnvironment.class.getPackage().getName() + "." + className);
	}

	/** Calls the named public method (a constructor for "new"), throwing what it throws. */
	static Object call(Class<?> cls, Object target, String method, Object... args) throws Throwable {
		try {
			if (method.equals("new")) {
				// Only a public no-argument constructor is supported.
				return cls.getConstructor().newInstance();
			}
			Class<?>[] types = new Class<?>[args.length];
			// Every parameter is taken to be a String; with no arguments the array is empty, which
			// matches the getters.
			java.util.Arrays.fill(types, String.class);
			return cls.getMethod(method, types).invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	@Test
	public void presentKeysOverrideDefaultsAndAbsentKeysKeepThem() throws Throwable {
		Class<?> cls = isolated("CONNECTION_TIMEOUT=500\nMAX_TOTAL_CONNECTIONS=7\nMDN_PARAM=msisdn\nWDS_URL=http://localhost/wds\n",
				"WdsEnvironment");
		Object env = call(cls, null, "new");
		assertEquals(500, call(cls, env, "getConnectionTimeout"));
		assertEquals(7, call(cls, env, "getMaxTotalConnections"));
		// Absent keys keep their defaults: 2000 for the socket timeout and 40 per host.
		assertEquals(2000, call(cls, env, "getSoTimeout"));
		assertEquals(40, call(cls, env, "getDefaultMaxConnectionsPerHost"));
		assertEquals("msisdn", call(cls, env, "getMsisdnParamValue"));
		assertEquals("http://localhost/wds", call(cls, env, "getWdsUrl"));

		cls = isolated("WDS_URL=http://localhost/wds\n", "WdsEnvironment");
		// Without MDN_PARAM the getter returns null, and the fetcher test shows the MSISDN is then
		// sent as "mdn".
		assertNull(call(cls, call(cls, null, "new"), "getMsisdnParamValue"));
	}

	@Test
	public void badSettingsFailConstruction() throws Exception {
		Class<?> noUrl = isolated("MDN_PARAM=mdn\n", "WdsDataFetcher");
		RuntimeException e = assertThrows(RuntimeException.class, () -> call(noUrl, null, "getInstance"));
		// The message must name the missing key.
		assertTrue(e.getMessage(), e.getMessage().contains("WDS_URL"));
		// a failed build leaves no instance behind
		e = assertThrows(RuntimeException.class, () -> call(noUrl, null, "getInstance"));
		assertTrue(e.getMessage(), e.getMessage().contains("WDS_URL"));

		Class<?> notInteger = isolated("SO_TIMEOUT=2s\nWDS_URL=http://localhost/wds\n", "WdsEnvironment");
		// "2s" is not an integer, so construction itself fails.
		assertThrows(NumberFormatException.class, () -> call(notInteger, null, "new"));
	}
}
