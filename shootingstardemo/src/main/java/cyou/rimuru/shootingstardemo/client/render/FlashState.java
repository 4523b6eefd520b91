package cyou.rimuru.shootingstardemo.client.render;

/**
 * The post-process parameters of one frame. The effect manager resets it, every active effect raises what it needs
 * (the fields by hand, keeping the stronger value; colours through the {@code apply*} methods), and
 * {@link SpellEffectsRenderer} reads it. All at rest means there is nothing to post-process.
 */
public final class FlashState {
	/** Frame rate of the ghost frames (the last frame shown again between them); 0 = off; effects keep the lowest. */
	public float fpsCap;
	/** Above 0.5 the frame is held (frozen). */
	public float hold;
	/** Fade of the held frame into the live one. */
	public float holdFade;
	/** The colour grade: x, y and w of "Grade". */
	public float gradeX;
	public float gradeY;
	public float gradeW;
	/** How synthetic the frame looks: bloom's "Synthetic"; it also keeps a reduced-resolution frame unblended. */
	public float synthetic;
	/** Bloom strength and radius. */
	public float bloom;
	public float bloomRadius;
	/** The impact ring ("Impact"): strength, colour 0xRRGGBB, centre in normalised device coordinates. */
	public float ringLevel;
	public float ringColor;
	public float ringCenterX;
	public float ringCenterY;
	/** Screen shake. */
	public float shake;
	/** Chromatic aberration. */
	public float aberration;
	/** Desaturation. */
	public float desaturate;
	/** Zoom blur. */
	public float zoomBlur;
	/** The screen flash ("Flash"): colour and level. */
	public float tintRed;
	public float tintGreen;
	public float tintBlue;
	public float tintLevel;
	/** The vignette ("Vignette"): colour and level. */
	public float vignetteRed;
	public float vignetteGreen;
	public float vignetteBlue;
	public float vignetteLevel;
	/** Above 0.5 recent frames are kept for the rewind. */
	public float rewindEnabled;
	/** How many seconds back the rewind shows; below 0 = off. */
	public float rewindSeconds = -1.0f;
	/** The rewind's mix. */
	public float rewindMix;
	/** Written by the Seven Stars effect (a frame-rate cap like {@link #fpsCap}, a zoom, a distortion); the renderer does not read them. */
	public float frameRateCap;
	public float zoom;
	public float distortion;

	/** Adds a flash of colour {@code rgb}: levels add up, colours mix by level. */
	public void applyTint(int rgb, float amount) {
		// Amounts of 0 or less are ignored; this also keeps level above 0 for the division in mix.
		if (amount <= 0.0f) return;
		float level = this.tintLevel + amount;
		// rgb >> 16 keeps the higher bits, but mix uses only the low byte. Example: red 1.0 at
		// level 0.5 plus a channel of 0 at amount 0.5 gives (0.5 + 0) / 1.0 = 0.5 at level 1.0.
		this.tintRed = mix(this.tintRed, this.tintLevel, rgb >> 16, amount, level);
		this.tintGreen = mix(this.tintGreen, this.tintLevel, rgb >> 8, amount, level);
		this.tintBlue = mix(this.tintBlue, this.tintLevel, rgb, amount, level);
		this.tintLevel = level;
	}

	/** Adds a coloured vignette: levels add up, colours mix by level. */
	public void applyVignette(int rgb, float amount) {
		if (amount <= 0.0f) return;
		float level = this.vignetteLevel + amount;
		this.vignetteRed = mix(this.vignetteRed, this.vignetteLevel, rgb >> 16, amount, level);
		this.vignetteGreen = mix(this.vignetteGreen, this.vignetteLevel, rgb >> 8, amount, level);
		this.vignetteBlue = mix(this.vignetteBlue, this.vignetteLevel, rgb, amount, level);
		this.vignetteLevel = level;
	}

	/** Shows an impact ring; the strongest ring of the frame wins. */
	public void applyRing(float strength, int rgb, float ndcX, float ndcY) {
		// A ring of equal strength keeps the earlier one; strengths of 0 or less never show after
		// reset.
		if (strength <= this.ringLevel) return;
		this.ringLevel = strength;
		// Stored as a float; every 24-bit colour up to 0xFFFFFF is exactly representable.
		this.ringColor = rgb & 0xFFFFFF;
		this.ringCenterX = ndcX;
		this.ringCenterY = ndcY;
	}

	/** Puts every parameter back at rest. */
	public void reset() {
		this.fpsCap = this.hold = this.holdFade = this.gradeX = this.gradeY = this.gradeW = this.synthetic = 0.0f;
		this.bloom = this.bloomRadius = this.ringLevel = this.ringColor = this.ringCenterX = this.ringCenterY = 0.0f;
		this.shake = this.aberration = this.desaturate = this.zoomBlur = 0.0f;
		this.tintRed = this.tintGreen = this.tintBlue = this.tintLevel = 0.0f;
		this.vignetteRed = this.vignetteGreen = this.vignetteBlue = this.vignetteLevel = 0.0f;
		this.rewindEnabled = this.rewindMix = 0.0f;
		// The rest value is -1, not 0: 0 is a valid request for the newest frame, and isSettled
		// tests below 0.
		this.rewindSeconds = -1.0f;
		this.frameRateCap = this.zoom = this.distortion = 0.0f;
	}

	/** Whether every parameter is at rest (then the renderer has nothing to do). */
	public boolean isSettled() {
		// Only levels are tested; the colours, ring colour and ring centre do not count.
		return this.fpsCap <= 0.0f && this.hold <= 0.0f && this.holdFade <= 0.0f && this.gradeX <= 0.0f && this.gradeY <= 0.0f
			&& this.gradeW <= 0.0f && this.synthetic <= 0.0f && this.bloom <= 0.0f && this.bloomRadius <= 0.0f && this.ringLevel <= 0.0f
			&& this.shake <= 0.0f && this.aberration <= 0.0f && this.desaturate <= 0.0f && this.zoomBlur <= 0.0f
			&& this.tintLevel <= 0.0f && this.vignetteLevel <= 0.0f && this.rewindEnabled <= 0.0f && this.rewindSeconds < 0.0f && this.rewindMix <= 0.0f
			&& this.frameRateCap <= 0.0f && this.zoom <= 0.0f && this.distortion <= 0.0f;
	}

	/** The channel of {@code rgb} in the low byte of {@code channel}, mixed into {@code current} by level, as 0..1. */
	private static float mix(float current, float currentLevel, int channel, float amount, float level) {
		// Precondition: level > 0, which the callers' amount check ensures.
		return (current * currentLevel + (channel & 0xFF) / 255.0f * amount) / level;
	}
}
