// Stand-in for MMOItems' ItemTier: PriteRex only checks that the class exists.
package net.Indyuce.mmoitems.api;

public class ItemTier {
}
