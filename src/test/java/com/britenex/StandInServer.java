/*
 * JUnit class rule that starts the server script as a child Java process on a loopback port before
 * a test class and destroys it afterwards. It also holds helpers that let Robolectric tests wait
 * on real network replies. Tests read the server's output from a log file and send it commands on
 * standard input. They poll conditions while running the paused main looper in 20 ms steps,
 * because replies come from another thread and are handled only when the looper runs. Replies is a
 * Handler that keeps copies of the messages posted to it, and await picks them out.
 */
package com.britenex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tech.struct.StructDocument;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Test support: runs stubs/server on a free loopback port for a test class, and collects the
 * messages that the app's net layer posts to a Handler on the main looper.
 */
public class StandInServer extends ExternalResource {

	private Process m_process;
	private int m_s32Port;
	private File m_fileLog;
	/**
	 * Log offset just past the last match, so each awaitLog finds only text that follows the
	 * previous match.
	 */
	private int m_s32LogPos;

	public int getPort() {
		return m_s32Port;
	}

	public StandInServer() {
	}

	/**
	 * On this port: where the build's NETCORE_ADDRESS_MAP sends a fixed address that the code names.
	 */
	public StandInServer(int s32Port) {
		m_s32Port = s32Port;
	}

	@Override
	protected void before() throws Throwable {
		if (m_s32Port == 0) {
			// Opening on port 0 lets the system pick a free port. The socket is closed again so
			// that the server can bind that port.
			try (ServerSocket socket = new ServerSocket(0)) {
				m_s32Port = socket.getLocalPort();
			}
		}
		String strJava = System.getProperty("java.home") + "/bin/java";
		m_fileLog = new File("target/server-" + m_s32Port + ".log");
		// Output and errors both go to target/server-<port>.log, the file that logHas reads.
		m_process = new ProcessBuilder(strJava, "stubs/server/AlarmServer.java", "" + m_s32Port, "stubs/server/data.txt")
				.redirectErrorStream(true).redirectOutput(m_fileLog).start();
		// The source launcher compiles first: wait until the port answers.
		for (int i = 0; i < 600; i++) {
			try (Socket socket = new Socket("127.0.0.1", m_s32Port)) {
				return;
			} catch (Exception e) {
				Thread.sleep(50);
			}
		}
		throw new IllegalStateException("stand-in server did not start");
	}

	/**
	 * Waits (running the main looper) until the server logs a line holding this text, after what
	 * the last such wait found.
	 */
	public boolean awaitLog(String strText) throws InterruptedException {
		return waitFor(() -> logHas(strText));
	}

	/**
	 * The same, without running the main looper: the replies that come meanwhile wait there.
	 */
	public boolean awaitLogHeld(String strText) throws InterruptedException {
		// Tries up to 500 times at 20 ms apart, about 10 s, while the looper stays paused.
		for (int i = 0; i < 500; i++) {
			if (logHas(strText)) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	private boolean logHas(String strText) {
		try {
			String strLog = new String(java.nio.file.Files.readAllBytes(m_fileLog.toPath()));
			int s32Index = strLog.indexOf(strText, m_s32LogPos);
			if (s32Index < 0) {
				return false;
			}
			// For example, if "done" is found at offset 40, the position moves to 44, so the same
			// line never matches twice.
			m_s32LogPos = s32Index + strText.length();
			return true;
		} catch (java.io.IOException e) {
			return false;
		}
	}

	/**
	 * A line on the server's standard input, e.g. "offline DVR0001".
	 */
	public void command(String strLine) throws java.io.IOException {
		m_process.getOutputStream().write((strLine + "\n").getBytes());
		m_process.getOutputStream().flush();
	}

	@Override
	protected void after() {
		m_process.destroy();
	}

	/**
	 * A Handler on the main looper that keeps every message it gets.
	 */
	public static class Replies extends Handler {

		public final List<Message> m_listMsg = new ArrayList<Message>();

		public Replies() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			// Keeps a copy because the looper recycles the original message once handleMessage
			// returns.
			Message copy = Message.obtain(msg);
			m_listMsg.add(copy);
		}

		/**
		 * Waits for a message with this what (and, for 4660, this last label) to arrive from the
		 * native thread, running the main looper meanwhile; null after 10 s.
		 */
		public Message await(int s32What, String strLabel) throws InterruptedException {
			for (int i = 0; i < 500; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				for (Message msg : m_listMsg) {
					if (msg.what == s32What && (strLabel == null || strLabel.equals(lastLabel(msg)))) {
						// Removes the message so a later await cannot return it again. Returning
						// at once means the loop never goes on over the changed list.
						m_listMsg.remove(msg);
						return msg;
					}
				}
				Thread.sleep(20);
			}
			return null;
		}
	}

	public static String lastLabel(Message msg) {
		if (!(msg.obj instanceof StructDocument)) {
			return null;
		}
		String[] arrayLabels = ((StructDocument) msg.obj).getArrayLabels();
		return arrayLabels[arrayLabels.length - 1];
	}

	/**
	 * Scrolls the list to its end and lets it come to rest there, as a user's fling does.
	 */
	public static void scrollToEnd(android.widget.ListView lvList) {
		// Selecting the last item and laying the rows out brings the end into view. The list is
		// then cast to OnScrollListener and told that scrolling came to rest, so it must be a list
		// class that listens to its own scrolling.
		lvList.setSelection(lvList.getCount() - 1);
		shadowOf(lvList).populateItems();
		((android.widget.AbsListView.OnScrollListener) lvList).onScrollStateChanged(lvList,
				android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/**
	 * Runs the main looper, its clock going on with real time, until the condition holds or 10 s
	 * pass.
	 */
	public static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		return waitFor(condition, 10);
	}

	/**
	 * The same, for up to this many seconds.
	 */
	public static boolean waitFor(java.util.function.BooleanSupplier condition, int s32Seconds) throws InterruptedException {
		// Runs s32Seconds times 50 steps. Each step advances the looper clock 20 ms so delayed
		// posts run, and the sleep gives the network thread real time.
		for (int i = 0; i < s32Seconds * 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}
}
