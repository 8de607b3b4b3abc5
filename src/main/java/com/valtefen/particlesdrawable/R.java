package com.valtefen.particlesdrawable;

public final class R {

    private R() {
    }

    public static final class attr {

        private attr() {
        }

        public static int density = 2130903048;
        public static int frameDelayMillis = 2130903064;
        public static int lineColor = 2130903070;
        public static int lineLength = 2130903071;
        public static int lineThickness = 2130903072;
        public static int particleColor = 2130903077;
        public static int particleRadiusMax = 2130903078;
        public static int particleRadiusMin = 2130903079;
        public static int speedFactor = 2130903090;
    }

    public static final class styleable {

        private styleable() {
        }

        public static int[] ParticlesView = { 2130903048, 2130903064, 2130903070, 2130903071, 2130903072, 2130903077, 2130903078, 2130903079, 2130903090 };
        public static int ParticlesView_density = 0;
        public static int ParticlesView_frameDelayMillis = 1;
        public static int ParticlesView_lineColor = 2;
        public static int ParticlesView_lineLength = 3;
        public static int ParticlesView_lineThickness = 4;
        public static int ParticlesView_particleColor = 5;
        public static int ParticlesView_particleRadiusMax = 6;
        public static int ParticlesView_particleRadiusMin = 7;
        public static int ParticlesView_speedFactor = 8;
    }
}
