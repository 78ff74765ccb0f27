/*
 * Declares the coin operations that other plugins fetch from the Bukkit service registry: reading,
 * setting and adjusting a balance, checking for and inserting a row, and deleting one.
 */
package de.pelberix.coinsapi.api;

import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;

public interface CoinsAPI {

    long getCoins(String identifier);

    void setCoins(String identifier, long coins);

    void addCoins(String identifier, long coins);

    void removeCoins(String identifier, long coins);

    void changeCoins(String identifier, @NotNull Function<Long, Long> manipulator);

    boolean containedInDatabase(String identifier);

    void insertIgnoreToDatabase(String UUID, String name);

    long delete(String identifier);

    /**
     * Applies the function to this API and the identifier only when the identifier is found, and
     * otherwise returns an empty Optional.
     */
    @ApiStatus.Experimental
    <R> Optional<R> runSafe(String identifier, BiFunction<CoinsAPI, String, R> function);

}
