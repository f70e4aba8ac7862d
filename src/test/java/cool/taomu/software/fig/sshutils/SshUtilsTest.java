/*
 * Runs SshUtils against an embedded Apache SSHD server on loopback. Each test gets a fresh server
 * with an EC host key, password login and SFTP support, and the user home points at a temporary
 * directory. knowHost writes that server's key into a known_hosts file there, so the client's host
 * key check can pass or be made to fail. The tests cover running a command in a directory,
 * downloading a file, keeping the output of a command that exits at once, and refusing a bad
 * password or host key.
 */
package cool.taomu.software.fig.sshutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jcraft.jsch.JSchException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.time.Duration;
import java.util.List;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.core.CoreModuleProperties;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SshUtilsTest {
  @TempDir
  Path home;

  private SshServer server;

  private String userHome;

  private SimpleGeneratorHostKeyProvider hostKeys;

  @BeforeEach
  public void startServer() throws Exception {
    server = SshServer.setUpDefaultServer();
    server.setHost("127.0.0.1");
    // Port 0 makes the server take a free port on start, so every later use reads the real one
    // from server.getPort().
    server.setPort(0);
    hostKeys = ecKeys("host.key");
    server.setKeyPairProvider(hostKeys);
    // Only user fig with password secret is let in; any other pair fails authentication.
    server.setPasswordAuthenticator((user, password, session) -> "fig".equals(user) && "secret".equals(password));
    // The whole line goes to sh, so that "cd dir;cmd" runs as one script.
    server.setCommandFactory((channel, cmd) -> new ProcessShellFactory(cmd, "/bin/sh", "-c", cmd).createShell(channel));
    server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
    server.start();
    // The .ssh directory must exist before knowHost writes known_hosts into it.
    Files.createDirectories(home.resolve(".ssh"));
    // The real user.home is saved so stopServer can restore it and later tests in the same JVM see
    // the normal value.
    userHome = System.getProperty("user.home");
    System.setProperty("user.home", home.toString());
  }

  @AfterEach
  public void stopServer() throws Exception {
    System.setProperty("user.home", userHome);
    server.stop();
  }

  /**
   * The provider keeps its EC key pair in the named file under the temporary home, so each file
   * name stands for its own host key.
   */
  private SimpleGeneratorHostKeyProvider ecKeys(String file) {
    SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider(home.resolve(file));
    keys.setAlgorithm("EC");
    return keys;
  }

  private void knowHost(SimpleGeneratorHostKeyProvider keys) throws Exception {
    // loadKeys returns the provider's key pairs, generating one on first use, and only the first
    // public key is taken.
    PublicKey key = keys.loadKeys(null).iterator().next().getPublic();
    // The known_hosts entry uses the bracketed host:port form because the server is not on port
    // 22; the file is overwritten on each call.
    Files.writeString(home.resolve(".ssh/known_hosts"),
        "[127.0.0.1]:" + server.getPort() + " " + PublicKeyEntry.toString(key) + "\n");
  }

  private SshUtils.ConfigEntity config(String password) {
    return new SshUtils.ConfigEntity("fig", password, "127.0.0.1", server.getPort());
  }

  @Test
  public void checkRunsInDirAndSftpGetDownloadsTheFile() throws Exception {
    knowHost(hostKeys);
    Path dir = Files.createDirectory(home.resolve("work"));
    String text = "first line\nzweite Zeile\nthird\n";
    Files.writeString(dir.resolve("notes.txt"), text);
    try (SshUtils ssh = new SshUtils(config("secret"))) {
      // The expected text is the directory path from pwd, then the single file from ls, each
      // ending in a newline, which shows the command ran inside dir.
      assertEquals(dir + "\nnotes.txt\n", ssh.check(dir.toString(), "pwd; ls"));
      // sftp_get returns the whole file content as a string, so it must equal the text written
      // above, line breaks included.
      assertEquals(text, ssh.sftp_get(dir.toString(), "notes.txt"));
    }
  }

  @Test
  public void checkKeepsTheOutputOfACommandThatExitsAtOnce() throws Exception {
    knowHost(hostKeys);
    // Without Nagle's delay the output and its end arrive right after the exec request.
    CoreModuleProperties.TCP_NODELAY.set(server, true);
    // This command ignores the requested line: it writes one line, flushes and reports exit status
    // 0 inside start, so output and exit follow the request at once.
    server.setCommandFactory((channel, cmd) -> new Command() {
      private OutputStream out;

      private ExitCallback exit;

      public void setOutputStream(OutputStream out) {
        this.out = out;
      }

      public void setExitCallback(ExitCallback exit) {
        this.exit = exit;
      }

      public void setInputStream(InputStream in) {
      }

      public void setErrorStream(OutputStream err) {
      }

      public void start(ChannelSession channel, Environment env) throws IOException {
        out.write("quick\n".getBytes());
        out.flush();
        exit.onExit(0);
      }

      public void destroy(ChannelSession channel) {
      }
    });
    try (SshUtils ssh = new SshUtils(config("secret"))) {
      // A lost output or a read that never ends shows in a few calls out of a thousand.
      assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
        // All 1000 calls reuse one SshUtils instance, and each must return exactly the written
        // line.
        for (int i = 0; i < 1000; i++) {
          assertEquals("quick\n", ssh.check("/", "echo quick"));
        }
      });
    }
  }

  @Test
  public void constructorRefusesWrongPasswordAndUnknownHostKey() throws Exception {
    // The correct host key is known first, so the failure below comes from the password alone.
    knowHost(hostKeys);
    assertEquals("Auth fail", assertThrows(JSchException.class, () -> new SshUtils(config("wrong"))).getMessage());
    // known_hosts now holds a newly generated key that differs from the server's, so the handshake
    // fails on host key verification even with the right password.
    knowHost(ecKeys("other.key"));
    assertTrue(assertThrows(JSchException.class, () -> new SshUtils(config("secret"))).getMessage().contains("HostKey"));
  }
}
