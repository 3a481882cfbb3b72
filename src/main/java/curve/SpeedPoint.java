package curve;

/**
 * One point of a speed curve: controlPoint is the position along the clip (0..1 once
 * normalised) and value the speed factor there.
 */
public class SpeedPoint {
    public float controlPoint;
    public float value;

    public SpeedPoint(float controlPoint, float value) {
        this.controlPoint = controlPoint;
        this.value = value;
    }
}
