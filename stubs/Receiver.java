// A stand-in for the JalneNix receiver program on the computer, for runs on this machine: it answers
// the phone's discovery, takes one cast at a time and prints what arrives; it shows no video.
// java stubs/Receiver.java NAME [deny]
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;

public class Receiver {
    static final String[] TYPES = {"?", "CONFIG", "KEY_FRAME", "VIDEO_FRAME", "END", "STREAM_INFO", "PONG"};

    public static void main(String[] args) throws Exception {
        String name = args.length > 0 ? args[0] : "JalneNix PC";
        boolean deny = args.length > 1 && args[1].equals("deny");
        String quoted = name.replace("\\", "\\\\").replace("\"", "\\\"");
        String json = "{\"id\":\"stand-in " + quoted + "\",\"name\":\"" + quoted + "\",\"port\":45880}";
        byte[] here = ("JALNENIX_HERE/2 " + json + "\n").getBytes(StandardCharsets.UTF_8);
        DatagramSocket udp = new DatagramSocket(45879);
        Thread answers = new Thread(() -> {
            byte[] buffer = new byte[512];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    udp.receive(packet);
                    if (new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8).startsWith("JALNENIX_DISCOVER/2")) {
                        udp.send(new DatagramPacket(here, here.length, packet.getSocketAddress()));
                    }
                } catch (IOException e) {
                    System.out.println("udp: " + e);
                }
            }
        });
        answers.setDaemon(true);
        answers.start();
        System.out.println("receiver " + json + " on UDP 45879 and TCP 45880" + (deny ? ", refusing casts" : ""));
        try (ServerSocket server = new ServerSocket(45880)) {
            while (true) {
                try (Socket socket = server.accept()) {
                    DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                    String line = readLine(in);
                    if (line == null) continue;
                    if (line.startsWith("JALNENIX_DISCOVER/2")) {
                        socket.getOutputStream().write(here);
                    } else {
                        session(in, socket.getOutputStream(), line, deny);
                    }
                } catch (IOException e) {
                    System.out.println("session ended: " + e);
                }
            }
        }
    }

    static void session(DataInputStream in, OutputStream out, String hello, boolean deny) throws IOException {
        System.out.println("hello: " + hello);
        System.out.println(deny ? "refused" : "approved");
        send(out, deny ? "JALNENIX/2 DENIED\n" : "JALNENIX/2 READY {}\n");
        if (deny) return;
        Thread pings = new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(2000);
                    send(out, "JALNENIX/2 CONTROL {\"type\":\"ping\",\"time\":" + System.nanoTime() / 1000 + "}\n");
                }
            } catch (IOException | InterruptedException e) {
            }
        });
        pings.setDaemon(true);
        pings.start();
        try {
            // Each packet: magic, version, type, a zero short, payload length, time (big-endian), then the payload.
            for (int type = 0; type != 4; ) {
                if (in.readInt() != 1163543345 || in.readUnsignedByte() != 2) throw new IOException("not a JalneNix packet");
                type = in.readUnsignedByte();
                in.readShort();
                byte[] payload = new byte[in.readInt()];
                long time = in.readLong();
                in.readFully(payload);
                System.out.println((type < TYPES.length ? TYPES[type] : "type " + type) + " length " + payload.length + " time " + time
                        + (type == 5 ? " " + new String(payload, StandardCharsets.UTF_8) : "")
                        + (type == 6 ? " rtt " + (System.nanoTime() / 1000 - time) / 1000 + " ms" : ""));
            }
        } catch (EOFException e) {
            System.out.println("end of stream");
        } finally {
            pings.interrupt();
        }
    }

    static void send(OutputStream out, String line) throws IOException {
        synchronized (out) {
            out.write(line.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) return null;
            line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8);
    }
}
