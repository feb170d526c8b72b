package pwgk;

/**
 * The parameter of gkMetaImage.render. The renderer keeps the placement itself, so it has no members.
 */
public class gkRenderTransform { }
