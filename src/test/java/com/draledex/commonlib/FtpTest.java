/*
 * Tests two FTP client helpers, a static wrapper and a stateful command class, against an embedded
 * FTP server on port 21. The server has one user with write permission, rooted at a temporary home
 * folder. Uploads are checked by reading the server's files straight from disk and downloads by
 * reading the local copies, so text and binary content can be compared exactly. The server runs
 * once for the whole class and all tests share its home folder, so folder and file names must not
 * clash between tests.
 */
package com.draledex.commonlib;

import static org.junit.Assert.*;

import com.draledex.commonlib.util.ftp.FTPCommand;
import com.draledex.commonlib.util.ftp.JakartaFTPWrapper;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

/** Apache FtpServer on port 21, the port the wrappers hard-wire (binding it needs root). */
public class FtpTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static FtpServer server;
	static File home, local;

	@BeforeClass
	public static void start() throws Exception {
		// home is the user's root, so a server path such as /a/b maps to home/a/b on disk.
		home = tmp.newFolder("home");
		local = tmp.newFolder("local");
		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setPort(21);
		sf.addListener("default", lf.createListener());
		BaseUser u = new BaseUser();
		u.setName("tester");
		u.setPassword("secret");
		u.setHomeDirectory(home.getPath());
		// Without WritePermission the server refuses uploads, folder creation and deletes.
		u.setAuthorities(Arrays.<Authority>asList(new WritePermission()));
		sf.getUserManager().save(u);
		server = sf.createServer();
		server.start();
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	static File file(String name, String text) throws Exception {
		File f = new File(local, name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void jakartaWrapperUploadsListsDownloadsDeletes() throws Exception {
		// createDirSimply creates the nested folders in one call and returns 1.
		assertEquals(1, JakartaFTPWrapper.createDirSimply("127.0.0.1", 21, "tester", "secret", "/a/b"));
		// A null remote name keeps the local file name, so the upload lands as up.txt.
		assertEquals(1, JakartaFTPWrapper.putFtpFile("127.0.0.1", "tester", "secret", "/a/b", null, file("up.txt", "올림").getPath()));
		// putSimply takes a full remote path instead of a folder and a name.
		JakartaFTPWrapper.putSimply("127.0.0.1", "tester", "secret", file("s.txt", "simple").getPath(), "/a/s.txt");
		assertEquals("올림", read(new File(home, "a/b/up.txt")));
		// The listing holds bare names, each ending in a newline, with the subfolder included.
		assertEquals("b\ns.txt\n", JakartaFTPWrapper.getInfo("127.0.0.1", "tester", "secret", "/a"));
		File down = new File(local, "down.txt");
		assertEquals(1, JakartaFTPWrapper.getFtpFile("127.0.0.1", "tester", "secret", "/a/b", "up.txt", down.getPath()));
		assertEquals("올림", read(down));
		JakartaFTPWrapper.getSimply("127.0.0.1", "tester", "secret", "/a/s.txt", new File(local, "s2.txt").getPath());
		assertEquals("simple", read(new File(local, "s2.txt")));
		// A missing remote file gives -1.
		assertEquals(-1, JakartaFTPWrapper.getFtpFile("127.0.0.1", "tester", "secret", "/a/b", "none.txt", down.getPath()));
		assertEquals(1, JakartaFTPWrapper.deleteFtpFile("127.0.0.1", "tester", "secret", "/a/b/up.txt"));
		JakartaFTPWrapper.deleteSimply("127.0.0.1", "tester", "secret", "/a/s.txt");
		assertFalse(new File(home, "a/b/up.txt").exists() || new File(home, "a/s.txt").exists());
		// A failed login gives null rather than an exception.
		assertNull(JakartaFTPWrapper.getInfo("127.0.0.1", "tester", "wrong", "/"));
	}

	@Test
	public void ftpCommandUploadsListsDownloadsDeletes() throws Exception {
		// The constructor stores server and credentials, while ftpConnect opens the session that
		// the following directory and file calls use.
		FTPCommand ftp = new FTPCommand("127.0.0.1", 21, "tester", "secret");
		ftp.ftpConnect("127.0.0.1", "tester", "secret");
		assertTrue(ftp.isConnect());
		// The result of makeDirectory is not checked; changeDirectory returns 1 once the folder
		// exists.
		ftp.makeDirectory("c");
		assertEquals(1, ftp.changeDirectory("c"));
		assertEquals(1, ftp.putFile("raw.txt", file("raw.txt", "raw data").getPath()));
		assertTrue(ftp.getDirectoryContent().toString().contains("raw.txt"));
		File down = new File(local, "raw-down.txt");
		assertEquals(1, ftp.getFile("raw.txt", down.getPath()));
		assertEquals("raw data", read(down));
		assertEquals(1, ftp.deleteFile("raw.txt"));
		assertFalse(new File(home, "c/raw.txt").exists());
		ftp.close();

		// the commons-net based methods (close() forgot the server, so they are given it again)
		ftp = new FTPCommand("127.0.0.1", 21, "tester", "secret");
		// putFtpFile takes a remote folder, a remote name and a local path.
		assertEquals(1, ftp.putFtpFile("/c", "n.txt", file("n.txt", "net").getPath()));
		assertEquals("net", read(new File(home, "c/n.txt")));
		File saved = new File(local, "n-down.txt");
		assertEquals(1, ftp.getFtpFile("/c", "n.txt", saved.getPath()));
		assertEquals("net", read(saved));
		assertEquals(1, ftp.deleteFtpFile("/c/n.txt"));
		assertFalse(new File(home, "c/n.txt").exists());
	}

	@Test
	public void binaryFilesTravelUnchangedAndMissingDirectoriesFail() throws Exception {
		// CR, LF, a zero byte and 0xff are bytes that a text-mode transfer or a charset conversion
		// would change, so equal arrays show a binary transfer.
		byte[] data = {'a', '\r', '\n', 'b', '\n', 0, (byte) 0xff};
		File bin = new File(local, "data.bin");
		Files.write(bin.toPath(), data);
		assertEquals(1, JakartaFTPWrapper.createDirSimply("127.0.0.1", 21, "tester", "secret", "/bin"));
		assertEquals(1, JakartaFTPWrapper.putFtpFile("127.0.0.1", "tester", "secret", "/bin", null, bin.getPath()));
		assertArrayEquals(data, Files.readAllBytes(new File(home, "bin/data.bin").toPath()));
		File down = new File(local, "data-down.bin");
		assertEquals(1, JakartaFTPWrapper.getFtpFile("127.0.0.1", "tester", "secret", "/bin", "data.bin", down.getPath()));
		assertArrayEquals(data, Files.readAllBytes(down.toPath()));

		// a file of the same name in the login directory is not taken instead
		Files.write(new File(home, "same.txt").toPath(), "root".getBytes("UTF-8"));
		assertEquals(-1, JakartaFTPWrapper.getFtpFile("127.0.0.1", "tester", "secret", "/missing", "same.txt", new File(local, "same1.txt").getPath()));
		// The command class must give -1 in the same case.
		assertEquals(-1, new FTPCommand("127.0.0.1", 21, "tester", "secret").getFtpFile("/missing", "same.txt", new File(local, "same2.txt").getPath()));
		// An upload to a missing folder also gives -1, and nothing is written into the login
		// folder.
		assertEquals(-1, JakartaFTPWrapper.putFtpFile("127.0.0.1", "tester", "secret", "/missing", null, bin.getPath()));
		assertFalse(new File(home, "data.bin").exists());
	}
}
