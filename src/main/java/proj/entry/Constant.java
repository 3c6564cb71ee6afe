package proj.entry;

public interface Constant {
	/**
	 * Compressed texture suffixes, in the order of the texture_compress_mask bits (none set:
	 * "pkm"). A texture is present when any of them or its "gnp" original exists.
	 */
	String[] TEXTURE_COMPRESS_SUFFIX_ARRAY = { "pkm", "pvr", "dxt", "atc" };
}
