/*
 * An empty final class with only a public no-argument constructor and no state.
 */
package wiki.rouge.phonemarkethelper;

public final class SettlementStore$$ExternalSyntheticBackport0
{
  public SettlementStore$$ExternalSyntheticBackport0() {}
}
