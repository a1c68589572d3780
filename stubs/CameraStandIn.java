// Stand-in for the network camera (a device that cannot be had here): its web server and its SD card recorder.
// Serves <webroot> over HTTP on 127.0.0.1 with IQrecorder's folder listings (1.0: HTML table lines whose third
// cell is the size, the last in K; 2.0: plain lines with six fields before the link, the third the size), file bytes from
// ?offset=N or a Range header, and Basic authentication when user:password is given. When
// <webroot>/sdcard/iqrecorder holds no recordings, it records three minute files of this hour, one an event.
// Run: java stubs/CameraStandIn.java <port> <webroot> [1.0|2.0] [user:password]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;

import javax.imageio.ImageIO;

public class CameraStandIn
{
	public static void main(String[] args) throws Exception
	{
		HttpServer server = start(args);
		System.out.println("Camera stand-in at http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	public static HttpServer start(String[] args) throws IOException
	{
		final File webRoot = new File(args[1]);
		final boolean ver20 = args.length > 2 && args[2].equals("2.0");
		final String credential = (args.length > 3) ? "Basic " + Base64.getEncoder().encodeToString(args[3].getBytes()) : null;
		File recDir = new File(webRoot, "sdcard/iqrecorder");
		if (!recDir.isDirectory() || recDir.list().length == 0)
		{
			record(recDir);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> serve(exchange, webRoot, ver20, credential));
		server.start();
		return server;
	}

	private static void serve(HttpExchange exchange, File webRoot, boolean ver20, String credential) throws IOException
	{
		File file = new File(webRoot, exchange.getRequestURI().getPath());
		String query = exchange.getRequestURI().getQuery();
		String range = exchange.getRequestHeaders().getFirst("Range");
		int status = 200;
		byte[] body;
		if (credential != null && !credential.equals(exchange.getRequestHeaders().getFirst("Authorization")))
		{
			status = 401;
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"camera\"");
			body = "Unauthorized\n".getBytes();
		}
		else if (file.isDirectory())
		{
			body = listing(file, ver20).getBytes();
		}
		else if (file.isFile())
		{
			body = Files.readAllBytes(file.toPath());
			int from = 0;
			int to = body.length;
			if (query != null && query.startsWith("offset="))
			{
				from = Integer.parseInt(query.substring(7));
			}
			if (range != null)
			{
				String[] bounds = range.substring(range.indexOf('=') + 1).split("-");
				from = Integer.parseInt(bounds[0]);
				to = Math.min(to, Integer.parseInt(bounds[1]) + 1);
				status = 206;
			}
			body = Arrays.copyOfRange(body, Math.min(from, to), to);
		}
		else
		{
			status = 404;
			body = "Not found\n".getBytes();
		}
		exchange.sendResponseHeaders(status, (body.length == 0) ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static String listing(File dir, boolean ver20)
	{
		StringBuilder page = new StringBuilder(ver20 ? "<html><body><pre>\n" : "<html><body><table>\n");
		File[] files = dir.listFiles();
		Arrays.sort(files);
		for (File file : files)
		{
			String name = file.getName() + (file.isDirectory() ? "/" : "");
			String link = "<a href=\"" + name + "\">" + name + "</a>";
			if (ver20)
			{
				page.append(String.format(Locale.US, "%s 1 %d %tb %<td %<tH:%<tM %s\n", file.isDirectory() ? "drwxr-xr-x" : "-rw-r--r--",
						file.length(), new Date(file.lastModified()), link));
			}
			else
			{
				page.append("<tr><td><img src=\"/icons/image2.gif\" /></td><td>" + link + "</td><td align=\"right\">" + (file.isDirectory() ? "-" : file.length())
						+ "    </td><td>-    </td><td> " + (file.isDirectory() ? "-" : (file.length() + 1023) / 1024 + "K") + "</td></tr>\n");
			}
		}
		return page.append(ver20 ? "</pre></body></html>\n" : "</table></body></html>\n").toString();
	}

	// minutes 00 to 02 of this hour, eight frames each with their time drawn on them; minute 01 is an event
	private static void record(File recDir) throws IOException
	{
		Date now = new Date();
		File hourDir = new File(recDir, new SimpleDateFormat("yyMMdd/HH").format(now));
		hourDir.mkdirs();
		for (int minute = 0; minute < 3; minute++)
		{
			ByteArrayOutputStream recording = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(recording);
			for (int ms = 0; ms < 2000; ms += 250)
			{
				BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
				Graphics2D graphics = image.createGraphics();
				graphics.setColor(new Color(40, 60, 90));
				graphics.fillRect(0, 0, 640, 480);
				graphics.setColor(Color.WHITE);
				graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 48));
				graphics.drawString(new SimpleDateFormat("yyMMdd HH:").format(now) + String.format("%02d:%02d.%03d", minute, ms / 1000, ms % 1000), 40, 260);
				graphics.dispose();
				ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
				ImageIO.write(image, "jpg", jpeg);
				out.writeInt(jpeg.size());
				out.writeInt(ms);
				jpeg.writeTo(out);
			}
			String name = String.format("iqrec-%s-%02d.%s", new SimpleDateFormat("yyMMdd").format(now), minute, (minute == 1) ? "iqr" : "iqrec");
			Files.write(new File(hourDir, name).toPath(), recording.toByteArray());
		}
	}
}
