package androidx.media3.effect;

public final class R {
  private R() {}

  public static final class raw {
    private raw() {}
    public static int fragment_shader_alpha_scale_es2 = 2131361792;
    public static int fragment_shader_copy_es2 = 2131361793;
    public static int fragment_shader_hdr_to_ultra_hdr_es3 = 2131361794;
    public static int fragment_shader_hsl_es2 = 2131361795;
    public static int fragment_shader_lut_es2 = 2131361796;
    public static int fragment_shader_oetf_es3 = 2131361797;
    public static int fragment_shader_separable_convolution_es2 = 2131361798;
    public static int fragment_shader_transformation_es2 = 2131361799;
    public static int fragment_shader_transformation_external_yuv_es3 = 2131361800;
    public static int fragment_shader_transformation_hdr_internal_es3 = 2131361801;
    public static int fragment_shader_transformation_sdr_external_es2 = 2131361802;
    public static int fragment_shader_transformation_sdr_internal_es2 = 2131361803;
    public static int fragment_shader_transformation_sdr_oetf_es2 = 2131361804;
    public static int fragment_shader_transformation_ultra_hdr_es3 = 2131361805;
    public static int insert_overlay_fragment_shader_methods = 2131361806;
    public static int insert_ultra_hdr = 2131361807;
    public static int vertex_shader_thumbnail_strip_es2 = 2131361810;
    public static int vertex_shader_transformation_es2 = 2131361811;
    public static int vertex_shader_transformation_es3 = 2131361812;
  }
}
