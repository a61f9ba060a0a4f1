/*
 * Checks that libvlc is loaded from a folder added to the search path ahead of the machine's own
 * copy. It copies the discovered libvlc.so there, registers the folder, and lets getView load the
 * library. It then asks JNA which file backs the loaded library. Linux only, because of the
 * discovery strategy and the .so name.
 */
package com.renrerex.svaswingplayerplugin.player;

import static org.junit.Assert.assertEquals;

import com.sun.jna.NativeLibrary;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.co.caprica.vlcj.binding.RuntimeUtil;
import uk.co.caprica.vlcj.factory.discovery.strategy.LinuxNativeDiscoveryStrategy;

public class NativeSearchPathTest {
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	@Test
	public void libvlcLoadsFromTheAddedFolder() throws Exception {
		// A copy of the machine's libvlc, in a folder of its own.
		File folder = _tmp.newFolder();
		File copy = new File(folder, "libvlc.so");
		Files.copy(new File(new LinuxNativeDiscoveryStrategy().discover(), "libvlc.so").toPath(), copy.toPath());
		PlayerComponent.addSearchPathForNativeLibraries(folder);
		new PlayerComponent().getView();
		assertEquals(copy, NativeLibrary.getInstance(RuntimeUtil.getLibVlcLibraryName()).getFile());
	}
}
