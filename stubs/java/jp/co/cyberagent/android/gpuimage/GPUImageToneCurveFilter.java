// Stand-in for the modified GPUImage library: the tone curve filter; reads .acv curve files into its control points, renders nothing.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.PointF;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GPUImageToneCurveFilter extends GPUImageFilter {
    private PointF[] rgbCompositeControlPoints;
    private PointF[] redControlPoints;
    private PointF[] greenControlPoints;
    private PointF[] blueControlPoints;

    public GPUImageToneCurveFilter() {
        reset();
    }

    public void reset() {
        rgbCompositeControlPoints = defaultPoints();
        redControlPoints = defaultPoints();
        greenControlPoints = defaultPoints();
        blueControlPoints = defaultPoints();
    }

    private static PointF[] defaultPoints() {
        return new PointF[]{new PointF(0f, 0f), new PointF(0.5f, 0.5f), new PointF(1f, 1f)};
    }

    // .acv: big-endian shorts: version, curve count, then per curve a point count and (output, input) pairs in 0..255;
    // the curves are composite, red, green, blue.
    public void setFromCurveFileInputStream(InputStream input) {
        try {
            DataInputStream in = new DataInputStream(input);
            in.readShort();
            int count = in.readShort();
            PointF[][] curves = new PointF[count][];
            for (int i = 0; i < count; i++) {
                curves[i] = new PointF[in.readShort()];
                for (int j = 0; j < curves[i].length; j++) {
                    float y = in.readShort() / 255f;
                    curves[i][j] = new PointF(in.readShort() / 255f, y);
                }
            }
            input.close();
            rgbCompositeControlPoints = curves[0];
            redControlPoints = curves[1];
            greenControlPoints = curves[2];
            blueControlPoints = curves[3];
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setRgbCompositeControlPoints(PointF[] points) {
        rgbCompositeControlPoints = points;
    }

    public void setRedControlPoints(PointF[] points) {
        redControlPoints = points;
    }

    public void setGreenControlPoints(PointF[] points) {
        greenControlPoints = points;
    }

    public void setBlueControlPoints(PointF[] points) {
        blueControlPoints = points;
    }
}
