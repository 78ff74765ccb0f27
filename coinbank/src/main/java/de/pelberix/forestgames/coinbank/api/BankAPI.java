package de.pelberix.forestgames.coinbank.api;

import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;

/**
 * Every identifier may be a player's name or UUID. A getCoins result of -1L means the player is
 * not indexed rather than a negative balance, so callers must tell it apart from real values.
 */
public interface BankAPI {

    //GET

    /**
     * Returns the coins which a player has.
     * If the returned value is {@code -1L} the player is not indexed in the database.
     *
     * @param identifier the player's name or UUID
     * @return the coins of the player
     */
    long getCoins(String identifier);

    //SET

    /**
     * Sets the coins which a player has.
     *
     * @param identifier the player's name or UUID
     * @param coins to insert to the database
     */
    void setCoins(String identifier, long coins);

    /**
     * Adds coins which a player has.
     *
     * @param identifier the player's name or UUID
     * @param coins to insert to the database
     */
    void addCoins(String identifier, long coins);

    /**
     * Removes coins which a player has.
     *
     * @param identifier the player's name or UUID
     * @param coins to insert to the database
     */
    void removeCoins(String identifier, long coins);

    /**
     * Runs a function ({@link java.util.function.Function Function}) to change the coins which a player has.
     * First the current coins value {@link java.lang.Long Long} is provided by the {@code get}-method
     * ({@link de.pelberix.forestgames.coinbank.api.BankAPI#getCoins(java.lang.String) getCoins(String identifier)}).
     * After processing the function the result will be set into the database using the {@code set}-method
     * ({@link de.pelberix.forestgames.coinbank.api.BankAPI#setCoins(java.lang.String, long) setCoins(String identifier, long coins)}).
     *
     * @param identifier the player's name or UUID
     * @param manipulator   changes|manipulates the data - only the data -> not the way, how the data will appear to the database
     */
    void changeCoins(String identifier, @NotNull Function<Long, Long> manipulator);

    /**
     * Checks if a specific player are indexed in the database.
     * It only runs a simple sql query.
     *
     * @param identifier the player's name or UUID
     * @return the result
     */
    boolean containedInDatabase(String identifier);

    /**
     * Creates a data set in the specific database and using the {@code INSERT IGNORE INTO}.
     */
    void insertIgnoreToDatabase(String UUID, String name);

    /**
     * Deletes all entries with the specific {@code identifier} in the database
     *
     * @param identifier the player's name or UUID
     * @return the value which was deleted
     */
    long delete(String identifier);

    /**
     * Hands this API and the identifier to the function and wraps its result in an Optional.
     * Callers must handle an empty result, as the balance command does by falling back to 0.
     */
    @ApiStatus.Experimental
    <R> Optional<R> runSafe(String identifier, BiFunction<BankAPI, String, R> function);

}
