/*
 * Contract to set, add, replace or remove string entries and to read four state flags.
 */
package app.policy;

public interface RuleStore {
  void setEntry(String v);

  void addEntry(String v);

  void replaceEntry(String v);

  void removeEntry(String v);

  boolean isEmpty();

  boolean isEnabled();

  boolean isReady();

  boolean isPaused();
}
