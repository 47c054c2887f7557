// Stand-in for an R8-renamed type of an outside library, named by messaging.f_2's field.
package u;

public final class p_2 { }
