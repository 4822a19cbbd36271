/*
 * Stand-in server: the host's part of a Bukkit server and no more, to run the plugin here.
 * It reads plugin.yml from the classpath, enables the plugin and reads console lines:
 *   join <player> <world> <x> <y> <z> [<permission> ...]
 *   quit <player>
 *   <player> /<command> [<args> ...]
 *   console /<command> [<args> ...]
 * Chat to a player is printed as "[<player>] <text>", a sound as "[<player>] sound <SOUND>"; to one offline, dropped.
 * The players it has seen and the worlds they joined in are kept in standin.yml in the working folder.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * The stand-in server.
 */
public class StandInServer implements Server, PluginManager {

	/** The one scheduler thread that runs every BukkitRunnable. */
	public static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor();

	/** The file that keeps the players and worlds seen, from one run to the next. */
	private static final Path SEEN = Paths.get("standin.yml");

	private final Map<String, PluginCommand> commands = new HashMap<>();
	private final Map<UUID, StandInPlayer> players = new ConcurrentHashMap<>();
	private final Map<String, World> worlds = new ConcurrentHashMap<>();
	private final List<Listener> listeners = new ArrayList<>();
	private final ConsoleCommandSender console = new ConsoleCommandSender() {
		@Override
		public void sendMessage(String message) {
			print("console", message);
		}

		@Override
		public boolean hasPermission(String permission) {
			return true;
		}
	};

	/**
	 * Starts the server with the plugin, reads the console until the input ends, then stops.
	 * @param args not used
	 * @throws Exception if the plugin cannot be loaded
	 */
	public static void main(String[] args) throws Exception {
		System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s [%3$s] %5$s%6$s%n");
		StandInServer server = new StandInServer();
		Bukkit.setServer(server);
		server.load();
		Map<?, ?> description = new Yaml().load(StandInServer.class.getResourceAsStream("/plugin.yml"));
		for (Map.Entry<?, ?> entry : ((Map<?, ?>) description.get("commands")).entrySet()) {
			Map<?, ?> properties = (Map<?, ?>) entry.getValue();
			Object permission = properties.get("permission");
			PluginCommand command = new PluginCommand(entry.getKey().toString(),
					permission == null ? null : permission.toString());
			server.commands.put(command.getName(), command);
			Object aliases = properties.get("aliases");
			if (aliases != null) {
				for (Object alias : aliases instanceof List ? (List<?>) aliases : Arrays.asList(aliases)) {
					server.commands.put(alias.toString(), command);
				}
			}
		}
		JavaPlugin plugin = (JavaPlugin) Class.forName(description.get("main").toString()).getDeclaredConstructor()
				.newInstance();
		plugin.onEnable();

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			if (!line.trim().isEmpty()) {
				server.handle(line.trim().split("\\s+"));
			}
			SCHEDULER.submit(() -> { }).get(); // the tasks queued so far run before the next line
		}
		SCHEDULER.shutdown();
		SCHEDULER.awaitTermination(1, TimeUnit.DAYS);
		plugin.onDisable();
	}

	/**
	 * Carries out one console line.
	 * @param words the line's words
	 */
	private void handle(String[] words) throws IOException {
		if (words[0].equals("join") && words.length >= 6) {
			boolean seen = players.containsKey(uuid(words[1])) && worlds.containsKey(words[2]);
			StandInPlayer player = players.computeIfAbsent(uuid(words[1]), id -> new StandInPlayer(words[1], id));
			player.location = new Location(worlds.computeIfAbsent(words[2], name -> () -> name),
					Double.parseDouble(words[3]), Double.parseDouble(words[4]), Double.parseDouble(words[5]));
			player.permissions = new HashSet<>(Arrays.asList(words).subList(6, words.length));
			player.online = true;
			if (!seen) {
				save();
			}
			for (Listener listener : listeners) {
				for (Method method : listener.getClass().getMethods()) {
					if (method.isAnnotationPresent(EventHandler.class)
							&& Arrays.equals(method.getParameterTypes(), new Class<?>[] { PlayerJoinEvent.class })) {
						try {
							method.invoke(listener, new PlayerJoinEvent(player));
						} catch (ReflectiveOperationException e) {
							e.printStackTrace();
						}
					}
				}
			}
		} else if (words[0].equals("quit") && words.length == 2 && getPlayer(uuid(words[1])) != null) {
			players.get(uuid(words[1])).online = false;
		} else if (words.length >= 2 && words[1].startsWith("/")) {
			org.bukkit.command.CommandSender sender = words[0].equals("console") ? console : getPlayer(uuid(words[0]));
			PluginCommand command = commands.get(words[1].substring(1).toLowerCase());
			if (sender == null) {
				print("server", words[0] + " is not online.");
			} else if (command == null) {
				sender.sendMessage("Unknown command " + words[1] + ".");
			} else {
				command.execute(sender, words[1].substring(1), Arrays.copyOfRange(words, 2, words.length));
			}
		} else {
			print("server", "Cannot read: " + String.join(" ", words));
		}
	}

	/**
	 * Reads the players and worlds seen on earlier runs, if any.
	 * @throws IOException if the file cannot be read
	 */
	private void load() throws IOException {
		if (Files.exists(SEEN)) {
			Map<?, ?> seen = new Yaml().load(new String(Files.readAllBytes(SEEN), StandardCharsets.UTF_8));
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) seen.get("players")).entrySet()) {
				UUID id = UUID.fromString(entry.getKey().toString());
				players.put(id, new StandInPlayer(entry.getValue().toString(), id));
			}
			for (Object world : (List<?>) seen.get("worlds")) {
				worlds.put(world.toString(), world::toString);
			}
		}
	}

	/**
	 * Writes the players and worlds seen so far.
	 * @throws IOException if the file cannot be written
	 */
	private void save() throws IOException {
		Map<String, String> names = new TreeMap<>();
		players.forEach((id, player) -> names.put(id.toString(), player.name));
		Map<String, Object> seen = new TreeMap<>();
		seen.put("players", names);
		seen.put("worlds", new ArrayList<>(new TreeSet<>(worlds.keySet())));
		Files.write(SEEN, new Yaml().dump(seen).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @param name a player's name
	 * @return his UUID, the same on every run
	 */
	private static UUID uuid(String name) {
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Prints a message to someone, without its colour codes.
	 * @param to whom
	 * @param message the message
	 */
	private static void print(String to, String message) {
		System.out.println("[" + to + "] " + message.replaceAll("\u00a7.", ""));
	}

	@Override
	public ConsoleCommandSender getConsoleSender() {
		return console;
	}

	@Override
	public String getBukkitVersion() {
		// Fixed text, while in Bukkit this reports the version of the server that is running.
		return "1.13.2-R0.1-SNAPSHOT";
	}

	@Override
	public PluginManager getPluginManager() {
		return this;
	}

	@Override
	public void registerEvents(Listener listener, Plugin plugin) {
		// The plugin argument is ignored, and handle only calls marked methods whose single
		// parameter is PlayerJoinEvent, in registration order with no priorities, while Bukkit
		// delivers every event type a marked method takes.
		listeners.add(listener);
	}

	@Override
	public PluginCommand getPluginCommand(String name) {
		return commands.get(name);
	}

	@Override
	public World getWorld(String name) {
		// A world exists here once a join line or standin.yml names it, and its name must match
		// exactly, while Bukkit's lookup ignores case.
		return worlds.get(name);
	}

	@Override
	public Player getPlayer(UUID id) {
		StandInPlayer player = players.get(id);
		return player != null && player.online ? player : null;
	}

	@Override
	public Collection<? extends Player> getOnlinePlayers() {
		// A new list on each call, while Bukkit returns a view of the players online.
		return players.values().stream().filter(player -> player.online).collect(Collectors.toList());
	}

	@Override
	public OfflinePlayer getOfflinePlayer(UUID id) {
		return players.containsKey(id) ? players.get(id) : new StandInPlayer(null, id);
	}

	/**
	 * A player whom the server has seen.
	 */
	private static class StandInPlayer implements Player {

		private final String name;
		private final UUID id;
		private volatile Location location;
		private volatile Set<String> permissions = new HashSet<>();
		private volatile boolean online;

		/**
		 * @param name his name, or null for one never seen
		 * @param id his UUID
		 */
		StandInPlayer(String name, UUID id) {
			this.name = name;
			this.id = id;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public boolean isOnline() {
			return online;
		}

		@Override
		public UUID getUniqueId() {
			return id;
		}

		@Override
		public Location getLocation() {
			return location;
		}

		@Override
		public boolean teleport(Location location) {
			if (location.getWorld() == null) {
				return false;
			}
			// No PlayerTeleportEvent is fired, so nothing can cancel the move, unlike Bukkit.
			this.location = location;
			return true;
		}

		@Override
		public void playSound(Location location, Sound sound, float volume, float pitch) {
			// Only the sound's name is printed; location, volume and pitch are ignored.
			if (online) {
				print(name, "sound " + sound);
			}
		}

		@Override
		public void sendMessage(String message) {
			if (online) {
				print(name, message);
			}
		}

		@Override
		public boolean hasPermission(String permission) {
			// Only the permissions listed on the join line count; there are no ops, permission
			// defaults or child permissions as in Bukkit.
			return permissions.contains(permission);
		}
	}
}
