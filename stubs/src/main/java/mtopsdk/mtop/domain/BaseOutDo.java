/* Stand-in for the mtop SDK: the base of typed response objects (the program reads none). */
package mtopsdk.mtop.domain;

public abstract class BaseOutDo {
}
