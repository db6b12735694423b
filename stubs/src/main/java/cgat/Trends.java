/*
 * Stand-in for the native glucose-statistics library ("cgat-lib"), which can't be had here: the
 * same figures worked out in plain Java from the readings (mg/dL) of each day and the target range.
 * eHbA1c = (mean + 46.7) / 28.7; GMI % = 3.31 + 0.02392 * mean, mmol/mol = 12.71 + 4.70587 * mean;
 * time below / in / above range in percent of readings (in range: low <= g <= high); LBGI after
 * Kovatchev (f = 1.509 * (ln(g)^1.084 - 5.381), risk 10 * f^2 where f < 0); per day the 10th to 90th
 * percentiles (MATLAB prctile: the i-th of n sorted values sits at 100 * (i - 0.5) / n, linear in
 * between), the sample standard deviation and the coefficient of variation in percent.
 */
package cgat;

import java.util.Arrays;

public final class Trends {
    public double mbg;
    public double ehba1c;
    public double gmiPercentage;
    public double gmiMmolPerMol;
    public double below;
    public double inRange;
    public double above;
    public double lbgi;
    public double[] prctile10;
    public double[] prctile25;
    public double[] prctile50;
    public double[] prctile75;
    public double[] prctile90;
    public double[] sd;
    public double[] cv;

    /** days holds the readings of each day; with no reading at all every figure is 0. */
    public static Trends compute(double[][] days, double low, double high) {
        Trends t = new Trends();
        int n = 0;
        double sum = 0;
        double risk = 0;
        int below = 0;
        int above = 0;
        for (double[] day : days) {
            for (double g : day) {
                n++;
                sum += g;
                if (g < low) {
                    below++;
                } else if (g > high) {
                    above++;
                }
                double f = 1.509 * (Math.pow(Math.log(g), 1.084) - 5.381);
                risk += f < 0 ? 10 * f * f : 0;
            }
        }
        int d = days.length;
        t.prctile10 = new double[d];
        t.prctile25 = new double[d];
        t.prctile50 = new double[d];
        t.prctile75 = new double[d];
        t.prctile90 = new double[d];
        t.sd = new double[d];
        t.cv = new double[d];
        if (n == 0) {
            return t;
        }
        t.mbg = sum / n;
        t.ehba1c = (t.mbg + 46.7) / 28.7;
        t.gmiPercentage = 3.31 + 0.02392 * t.mbg;
        t.gmiMmolPerMol = 12.71 + 4.70587 * t.mbg;
        t.below = 100.0 * below / n;
        t.above = 100.0 * above / n;
        t.inRange = 100.0 * (n - below - above) / n;
        t.lbgi = risk / n;
        for (int i = 0; i < d; i++) {
            double[] sorted = days[i].clone();
            Arrays.sort(sorted);
            t.prctile10[i] = prctile(sorted, 10);
            t.prctile25[i] = prctile(sorted, 25);
            t.prctile50[i] = prctile(sorted, 50);
            t.prctile75[i] = prctile(sorted, 75);
            t.prctile90[i] = prctile(sorted, 90);
            double mean = Arrays.stream(sorted).average().orElse(0);
            double squares = 0;
            for (double g : sorted) {
                squares += (g - mean) * (g - mean);
            }
            t.sd[i] = sorted.length > 1 ? Math.sqrt(squares / (sorted.length - 1)) : 0;
            t.cv[i] = mean > 0 ? t.sd[i] / mean * 100 : 0;
        }
        return t;
    }

    private static double prctile(double[] sorted, double p) {
        int n = sorted.length;
        if (n == 0) {
            return 0;
        }
        double rank = p / 100 * n + 0.5;
        if (rank <= 1) {
            return sorted[0];
        }
        if (rank >= n) {
            return sorted[n - 1];
        }
        int lower = (int) Math.floor(rank);
        return sorted[lower - 1] + (rank - lower) * (sorted[lower] - sorted[lower - 1]);
    }
}
