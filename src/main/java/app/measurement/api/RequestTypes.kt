package app.measurement.api

// The requests MeasurementClient's calls take.
class DeletionRequest

class WebRegistrationRequest

class WebTriggerRequest

class AppRegistrationRequest
