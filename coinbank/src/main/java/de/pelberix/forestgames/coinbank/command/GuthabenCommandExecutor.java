/*
 * Shows a bank balance. With no argument it shows the player's own, looked up by UUID; with one
 * argument it shows the balance for that name or UUID, which any sender, console included, may ask
 * for. runSafe calls getCoins only for an identifier that has a row.
 */
package de.pelberix.forestgames.coinbank.command;

import de.pelberix.forestgames.coinbank.CoinBank;
import de.pelberix.forestgames.coinbank.api.BankAPI;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class GuthabenCommandExecutor implements CommandExecutor {

    private CoinBank coinBank;

    public GuthabenCommandExecutor(CoinBank coinBank) {
        this.coinBank = coinBank;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String @NotNull [] args) {
        //if args is empty, test if the sender is a player.
        if (args.length == 0){
            if (sender instanceof Player player){
                // An unknown player is shown 0 rather than the -1 that getCoins would give,
                // because runSafe returns an empty Optional and orElse supplies 0.
                Long amount = coinBank.getAPI().runSafe(player.getUniqueId().toString(), BankAPI::getCoins).orElse(0L);
                player.sendMessage("Dein Bankguthaben: " + amount);
            }else return false;
        }else if (args.length == 1){

            String identifier = args[0];
            Long amount = coinBank.getAPI().runSafe(args[0], BankAPI::getCoins).orElse(0L);
            sender.sendMessage(identifier+"s Bankguthaben: " + amount);

        }else return false;
        return true;
    }
}
