/*
 * Routes players' chat commands to methods on the ModReq plugin singleton, choosing the method by
 * command name and argument count. Console senders are turned away with a server log line. Each
 * branch either passes the player and the whole args array to the plugin or replies with a usage
 * line. Only an unknown command name returns false, which makes Bukkit show the registered usage.
 */
package de.dravodor.modreq.commands;

import de.dravodor.modreq.ModReq;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Command handling
 * Executes the plugin's player commands.
 */
public class PlayerCommands implements CommandExecutor {
	
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		// Returning true here stops Bukkit from adding its usage text to the log line.
		if(!(sender instanceof Player)) {
			ModReq.getPlugin().getLogger().info("Command cannot be executed via console.");
			return true;
		}
		
		Player player = (Player) sender;
		if(command.getName().equalsIgnoreCase("modreq")) {
			// With no arguments, /modreq goes to checkPlayerModReqs; with any arguments, all of
			// them plus the player's current location go to newModReq.
			if(args.length == 0){
				ModReq.getPlugin().checkPlayerModReqs(player);
				return true;
			}
			ModReq.getPlugin().newModReq(player, args, player.getLocation());
			return true;
		}else if(command.getName().equalsIgnoreCase("done")) {
			// /done needs an ID and at least one word of message, so "/done 5" gets only the usage
			// line.
			if(!(args.length < 2)) {
				ModReq.getPlugin().doneModReq(player, args);
				return true;
			}
			player.sendMessage(ChatColor.WHITE + "/done <ID> <message>");
			return true;
		}else if(command.getName().equalsIgnoreCase("check")) {
			if(args.length == 0) {
				// The modreq.admin permission chooses the admin variant; false tells it that no
				// page argument was given.
				if(player.hasPermission("modreq.admin")) {
					ModReq.getPlugin().checkOpenModreqsAdmin(player, args, false);
					return true;
				}
				ModReq.getPlugin().checkOpenModreqs(player, args, false);
				return true;
			}if(args.length == 1) {
				ModReq.getPlugin().checkSpecialModreq(player, args);
				return true;
			}else if(args.length == 2 && (args[0].equalsIgnoreCase("p") || args[0].equalsIgnoreCase("-p") || args[0].equalsIgnoreCase("page"))) {
				if(player.hasPermission("modreq.admin")) {
					ModReq.getPlugin().checkOpenModreqsAdmin(player, args, true);
					return true;
				}
				ModReq.getPlugin().checkOpenModreqs(player, args, true);
				return true;
			}
			else if(args.length > 1 && args[0].equalsIgnoreCase("search")) {
				if(player.hasPermission("modreq.admin")) {
					ModReq.getPlugin().searchOpenModreqs(player, args, true);
					return true;
				}
				ModReq.getPlugin().searchOpenModreqs(player, args, false);
				return true;
			}
			player.sendMessage(ChatColor.WHITE + "/check | /check <ID> | /check <page/p/-p> <page> | /check search <character string>");
			return true;
		}else if(command.getName().equalsIgnoreCase("tpid")){
			if(args.length == 1) {
				ModReq.getPlugin().tpToModReq(player, args);
				return true;
			}
			player.sendMessage(ChatColor.WHITE + "/tpid <ID> | /tp-id <ID>");
			return true;
		}else if(command.getName().equalsIgnoreCase("claim")) {
			if(args.length == 1) {
				ModReq.getPlugin().claimModReq(player, args, true);
				return true;
			}
			player.sendMessage(ChatColor.WHITE + "/claim <ID>");
			return true;
		}else if(command.getName().equalsIgnoreCase("unclaim")) {
			if(args.length == 1) {
				ModReq.getPlugin().claimModReq(player, args, false);
				return true;
			}
			player.sendMessage(ChatColor.WHITE + "/unclaim <ID>");
			return true;
		}else if(command.getName().equalsIgnoreCase("reopen")) {
			if(args.length == 1){
				ModReq.getPlugin().reopenModReq(player, args);
				return true;
			}
			player.sendMessage(ChatColor.WHITE + "/reopen <ID>");
			return true;
		}else if(command.getName().equalsIgnoreCase("elevate")) {
			if(args.length == 1) {
				ModReq.getPlugin().elevateModReq(player, args);
				return true;
			}
			player.sendMessage(ChatColor.WHITE + "/elevate <ID>");
			return true;
		}else if(command.getName().equalsIgnoreCase("mrnote")) {
			// "add" accepts a note of any length after the ID, but "remove" needs exactly three
			// arguments, such as "/mrnote remove 4 2"; "/mrnote remove 4 2 x" gets the usage line.
			if(args.length > 2) {
				if(args[0].equalsIgnoreCase("add")) {
					ModReq.getPlugin().addNote(player, args);
					return true;
				}else if(args[0].equalsIgnoreCase("remove")){
					if(args.length == 3) {
						ModReq.getPlugin().removeNote(player, args);
						return true;
					}
				}
				player.sendMessage(ChatColor.WHITE + "/mrnote add <ModReq-ID> <note> | /mrnote remove <ModReq-ID> <note-ID>");
				return true;
			}
			player.sendMessage(ChatColor.WHITE + "/mrnote add <ModReq-ID> <note> | /mrnote remove <ModReq-ID> <note-ID>");
			return true;
		}else if(command.getName().equalsIgnoreCase("mrreload")) {
			// isMySQL is read after the reload, so the reply names the database type from the
			// newly loaded configuration.
			ModReq.getPlugin().ReloadConfiguration(player);
			if(ModReq.getPlugin().getConfiguration().isMySQL()) {
				player.sendMessage(ChatColor.WHITE + "Config and language file reloaded (database: MySQL).");
			}else {
				player.sendMessage(ChatColor.WHITE + "Config and language file reloaded (database: SQLite).");
			}
			return true;
		}else {
			return false;
		}
	}
}
