/*
 * Handles a deposit from the player's CoinsAPI balance into the bank. The CoinsAPI balance goes
 * into the source holder and the bank balance into the target, and CoinBank.transactMoney gets
 * both with the amount. On success, the values it leaves in the holders are saved to both stores.
 * A non-player sender, a wrong argument count or a non-integer amount returns false, which makes
 * Bukkit print the usage.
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

public class EinzahlenCommandExecutor implements CommandExecutor {

    private final CoinBank coinBank;

    public EinzahlenCommandExecutor(CoinBank coinBank) {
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
                    return false;
                }
                CoinsAPI coinsAPI = CoinsAPIPlugin.coinsAPIPlugin().getAPI();
                String ident = player.getUniqueId().toString();
                // This side starts at -1 if the player has no bank row, because getCoins returns
                // -1 for an unknown identifier.
                AtomicReference<Long> to = new AtomicReference<>(coinBank.getAPI().getCoins(ident));

                AtomicReference<Long> from = new AtomicReference<>(0L);

                // Without a CoinsAPI entry, the source side stays at 0.
                if (coinsAPI.containedInDatabase(ident)) {
                    from.set(coinsAPI.getCoins(ident));
                }

                // A negative amount is rejected before transactMoney runs, and neither store is
                // written unless it returns true.
                boolean success = amount >= 0 && coinBank.transactMoney(from, to, amount);
                if (success) {
                    coinsAPI.setCoins(ident, from.get());
                    coinBank.getAPI().setCoins(ident, to.get());
                    coinBank.getLogger().info("Transaktion: " + player.getName() + " hat " + amount + " auf die Bank eingezahlt!");
                    player.sendMessage("TEMP: " + amount + " wurde eingezahlt");
                } else {
                    player.sendMessage("ERROR: Transaktion konnte nicht durchgeführt werden!");
                }
                return true;
            }
        }
        return false;
    }
}
