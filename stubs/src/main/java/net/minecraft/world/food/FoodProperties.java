// Stands in for the host (Minecraft) type FoodProperties, written from the mod's calls.
package net.minecraft.world.food;

/**
 * What eating an item gives: nutrition, saturation (nutrition x modifier x 2, as the game counts it),
 * and how long eating takes.
 */
public record FoodProperties(int nutrition, float saturation, float eatSeconds) {
    private static final float DEFAULT_EAT_SECONDS = 1.6F;

    public static class Builder {
        private int nutrition;
        private float saturationModifier;
        private float eatSeconds = DEFAULT_EAT_SECONDS;

        public Builder() {
        }

        public Builder nutrition(int nutrition) {
            this.nutrition = nutrition;
            return this;
        }

        public Builder saturationModifier(float saturationModifier) {
            this.saturationModifier = saturationModifier;
            return this;
        }

        /**
         * Halves the eating time.
         */
        public Builder fast() {
            this.eatSeconds = DEFAULT_EAT_SECONDS / 2;
            return this;
        }

        public FoodProperties build() {
            return new FoodProperties(nutrition, nutrition * saturationModifier * 2.0F, eatSeconds);
        }
    }
}
