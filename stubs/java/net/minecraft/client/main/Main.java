// Stand-in for the game's start: opens the game, loads the mod from its class folder, joins a world and plays stdin's actions.
package net.minecraft.client.main;

import static org.lwjgl.opengl.GL11C.*;

import com.mojang.authlib.GameProfile;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;
import net.minecraft.client.*;
import net.minecraft.client.multiplayer.*;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.*;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.*;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.*;
import net.neoforged.neoforge.client.event.*;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.*;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class Main {
    private static final ModContainer container = new ModContainer();
    private static List<String> others = List.of();

    private Main() {}

    /**
     * Unlike the game's start, which runs its own render loop, this plays stdin's actions and then
     * one tick every 50 ms, the game's 20 ticks a second, drawing one frame per tick; when stdin
     * ends, a quit is queued.
     */
    public static void main(String[] args) throws Exception {
        List<String> a = Arrays.asList(args);
        String name = option(a, "--username", "Player");
        Files.createDirectories(Path.of("logs"));
        // Like the game, everything printed and logged also goes to logs/latest.log.
        OutputStream file = new FileOutputStream("logs/latest.log");
        PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) throws IOException { write(new byte[] {(byte) b}, 0, 1); }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                console.write(b, off, len);
                file.write(b, off, len);
            }
        }, true));
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "info"); // mvn -q lowers it
        start(name, List.of(option(a, "--players", "").split(",")), new File("."));
        LinkedBlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)).lines().forEach(input::add);
            input.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            long next = System.currentTimeMillis() + 50;
            for (String line; (line = input.poll()) != null; ) if (!act(line)) System.exit(0);
            tick();
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
        }
    }

    public static void start(String name, List<String> players, File gameDir) throws Exception {
        new Minecraft(new User(name, offlineId(name)), gameDir);
        Path classes = Path.of(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<Class<?>> found = new ArrayList<>();
        try (Stream<Path> files = Files.walk(classes)) {
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String cls = classes.relativize(p).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
                if (!cls.endsWith("module-info")) found.add(Class.forName(cls, false, Main.class.getClassLoader()));
            }
        }
        for (Class<?> c : found) {
            if (c.isAnnotationPresent(Mod.class)) {
                c.getConstructor(net.neoforged.bus.api.IEventBus.class, ModContainer.class)
                        .newInstance(BusBuilder.builder().build(), container);
                System.out.println("[GAME] loaded mod " + c.getAnnotation(Mod.class).value());
            }
        }
        for (Class<?> c : found) {
            EventBusSubscriber s = c.getAnnotation(EventBusSubscriber.class);
            if (s != null && Arrays.asList(s.value()).contains(Dist.CLIENT)) NeoForge.EVENT_BUS.register(c);
        }
        others = players.stream().filter(p -> !p.isBlank()).toList();
        join();
    }

    @SuppressWarnings("unchecked")
    public static boolean act(String line) {
        Minecraft mc = Minecraft.getInstance();
        String[] w = line.trim().split("\\s+");
        switch (w[0]) {
            case "quit" -> { return false; }
            case "join" -> join();
            case "leave" -> { mc.player = null; mc.level = null; mc.connection = null; }
            case "die" -> { if (mc.player != null) mc.player.setHealth(0f); }
            case "wear" -> {
                Item item = DeferredRegister.Items.REGISTRY.get(w[1]);
                if (mc.player == null) System.out.println("[GAME] not in a world");
                else if (item instanceof Equipable e) mc.player.setItemSlot(e.getEquipmentSlot(), new ItemStack(item));
                else mc.player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
            }
            case "config" -> {
                for (ModConfigSpec spec : container.configs) {
                    ModConfigSpec.ConfigValue<Object> v = (ModConfigSpec.ConfigValue<Object>) spec.values.get(w[1]);
                    if (v == null) continue;
                    v.set(v.get() instanceof Enum<?> e ? Enum.valueOf(e.getDeclaringClass(), w[2].toUpperCase()) : Boolean.parseBoolean(w[2]));
                    System.out.println("[GAME] " + w[1] + " = " + v.get());
                }
            }
            default -> {
                NeoForge.EVENT_BUS.post(new ClientChatEvent(line));
                if (!line.isBlank() && !line.startsWith("/")) mc.gui.getChat().addMessage(Component.literal("<" + mc.getUser().getName() + "> " + line));
            }
        }
        return true;
    }

    /**
     * Runs queued tasks and then posts only these events, in this order; no world is drawn, and
     * the target is only cleared to a fixed colour.
     */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        mc.runAllTasks();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        mc.getMainRenderTarget().bindWrite(true);
        glClearColor(0.47f, 0.65f, 1f, 1f);
        glClear(GL_COLOR_BUFFER_BIT);
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre());
        NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(VanillaGuiLayers.CHAT));
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post());
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post());
    }

    /**
     * Builds the player, level and online list directly, with this user first and the --players
     * names after; no server is contacted.
     */
    private static void join() {
        Minecraft mc = Minecraft.getInstance();
        List<PlayerInfo> online = new ArrayList<>();
        online.add(new PlayerInfo(new GameProfile(mc.getUser().getProfileId(), mc.getUser().getName())));
        for (String p : others) online.add(new PlayerInfo(new GameProfile(offlineId(p), p)));
        mc.player = new LocalPlayer();
        mc.level = new ClientLevel();
        mc.connection = new ClientPacketListener(online);
        System.out.println("[GAME] " + mc.getUser().getName() + " joined the world (" + mc.getUser().getProfileId() + ")");
    }

    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static String option(List<String> args, String flag, String orElse) {
        int i = args.indexOf(flag);
        return i >= 0 && i + 1 < args.size() ? args.get(i + 1) : orElse;
    }
}
