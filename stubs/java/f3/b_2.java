// Stand-in for an R8-renamed class of Google Play services location (a device service that no
// registry serves): the fused location client type.
package f3;

public interface b_2 { }
