package config;

import lombok.Getter;
import lombok.Setter;

/**
 * A row of vbEmailRatePlanSettings. The mail layer only checks that one exists.
 */
@Getter
@Setter
public class EmailRatePlanSettingsDTO {
}
