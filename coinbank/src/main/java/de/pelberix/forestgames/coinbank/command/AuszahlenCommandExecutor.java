/*
 * Handles a player's withdrawal from the bank into their CoinsAPI balance. The bank balance and
 * the CoinsAPI balance are loaded into two holders, and CoinBank.transactMoney is given both
 * holders and the amount. On success, the values left in the holders are written back to both
 * stores. Only a player sender with exactly one integer argument is handled.
 */
package de.pelberix.forestgames.coinbank.command;

import de.pelberix.forestgames.coinbank.CoinBank;
import de.pelberix.coinsapi.CoinsAPIPlugin;
import de.pelberix.coinsapi.api.CoinsAPI;

import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class AuszahlenCommandExecutor implements CommandExecutor {

    private final CoinBank coinBank;

    public AuszahlenCommandExecutor(CoinBank coinBank) {
        this.coinBank = coinBank;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (sender instanceof Player player) {
            if (args.length == 1) {
                int amount;
                try {
                    amount = Integer.parseInt(args[0]);
                } catch (NumberFormatException ex) {
                    // Returning false, as also happens for a console sender or a wrong argument
                    // count, makes Bukkit show the command's usage.
                    return false;
                }
                CoinsAPI coinsAPI = CoinsAPIPlugin.coinsAPIPlugin().getAPI();
                String ident = player.getUniqueId().toString();
                AtomicReference<Long> from = new AtomicReference<>(coinBank.getAPI().getCoins(ident));
                // A player unknown to CoinsAPI starts with 0 coins on that side.
                AtomicReference<Long> to = new AtomicReference<>(0L);

                if (coinsAPI.containedInDatabase(ident)) {
                    to.set(coinsAPI.getCoins(ident));
                }

                // A negative amount is rejected before transactMoney is called, and nothing is
                // saved unless it returns true.
                boolean success = amount >= 0 && coinBank.transactMoney(from, to, amount);
                if (success) {
                    coinsAPI.setCoins(ident, to.get());
                    coinBank.getAPI().setCoins(ident, from.get());
                    coinBank.getLogger().info("Transaktion: " + player.getName() + " hat " + amount + " von der Bank abgehoben!");
                    player.sendMessage("TEMP: " + amount + " wurde ausgezahlt");
                } else {
                    player.sendMessage("ERROR: Transaktion konnte nicht durchgeführt werden!");
                }
                return true;
            }
        }
        return false;
    }
}
